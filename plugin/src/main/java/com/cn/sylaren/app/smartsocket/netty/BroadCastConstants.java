package com.cn.sylaren.app.smartsocket.netty;

import com.cn.ralrivia.commonutils.WhrPublicConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * NettyService's broadcasts, and the TLS files of the control connection.
 */
public final class BroadCastConstants {
    public static final String ACTION_BROADCAST = "com.cn.sylaren.app.smartsocket.netty.BROADCAST";
    /** The extra that holds each broadcast's JSON text. */
    public static final String BROAD_KEY = "RECEIVE";
    /** Only holders of this permission get the broadcasts. */
    public static final String PERMISSION = com.sylaren.diquasmart.Manifest.permission.permission;

    /** The client's key pair (PKCS12), shipped under /assets. */
    public static final String CLIENT_CERT_FILE = tlsFile("whr_client.p12");
    /** The certificates the client trusts (PKCS12), shipped under /assets. */
    public static final String CLIENT_CERT_TRUST = tlsFile("whr_trust.p12");
    public static final String CLIENT_STORE_PASS = "whrsmart";
    public static final String CLIENT_KEY_PASS = "whrsmart";

    private BroadCastConstants() {
    }

    /**
     * On Android SecureNettySslContextFactory opens the resource itself; elsewhere it opens a file,
     * so the resource is copied to one.
     */
    private static String tlsFile(String name) {
        // The leading slash makes getResourceAsStream look from the classpath root.
        String resource = "/assets/" + name;
        if ("android".equals(WhrPublicConstants.OS)) {
            return resource;
        }
        // This runs during static initialisation, so a copy failure surfaces as an error on first
        // use of this class, not as an IOException to a caller.
        try (InputStream in = BroadCastConstants.class.getResourceAsStream(resource)) {
            // The temp name puts a random part between "whr" and the file name, so the .p12
            // extension is kept; deleteOnExit removes the file when the JVM exits normally.
            Path copy = Files.createTempFile("whr", name);
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            copy.toFile().deleteOnExit();
            return copy.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
