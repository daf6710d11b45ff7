package com.lanrivex.libs.oneshot;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packages the one-key payload for the air: AES/CBC/PKCS5Padding with the 16-character key VI as
 * both key and iv.
 */
public final class GMTOneShot {
    private static final GMTOneShot INSTANCE = new GMTOneShot();

    private GMTOneShot() {
    }

    public static GMTOneShot getInstance() {
        return INSTANCE;
    }

    public byte[] packageData(String keyVi, byte[] data) throws GMTOneShotException {
        try {
            // AES needs a 16-, 24- or 32-byte key, and CBC a 16-byte iv. Since the same bytes
            // serve as both, the key must be 16 bytes in UTF-8; any other length fails in init.
            byte[] keyBytes = keyVi.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            // PKCS5 padding rounds up to the next 16-byte block and adds a full block on an exact
            // fit: 20 bytes give 32, 16 give 32.
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Only the message is kept; the cause is dropped.
            throw new GMTOneShotException("package data error: " + e.getMessage());
        }
    }
}
