/*
 * Checks helpers from the common utilities and the socket library against fixed inputs. These are
 * AES with a 16-character key and iv, framing taken apart by byte position, a packet's length
 * prefix and wrapper, binary strings, and the output of a shell command.
 */
package com.cn.ralrivia.commonutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommonUtilsTest {
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void aesRoundTripsAndAnswersNullOnFailure() {
        byte[] plain = "ten bytes!".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = AesUtils.aes_encrypt(plain, KEY, IV);
        // The 10 plain bytes are padded up to one whole 16-byte block.
        assertEquals(16, encrypted.length);
        assertArrayEquals(plain, AesUtils.aes_decrypt(encrypted, KEY, IV));
        // A 5-character key is not a valid AES key length, so encryption gives null instead of
        // throwing; 3 bytes are not a whole block, so decryption fails the same way.
        assertNull(AesUtils.aes_encrypt(plain, "short", IV));
        assertNull(AesUtils.aes_decrypt(new byte[]{1, 2, 3}, KEY, IV));
    }

    @Test
    public void subBytesTakesCountBytesFromBegin() {
        // The MAC is the six bytes between the two ';', as hex. Everything after the second ';' is
        // the command.
        byte[] frame = {'0', ';', 1, 2, 3, 4, 5, 6, ';', 0x1a};
        assertEquals("010203040506", WhrHexDataAnalysis.getMacFromData(frame));
        assertArrayEquals(new byte[]{0x1a}, WhrHexDataAnalysis.getCommandFromDecryptedString(frame));
    }

    @Test
    public void encryptFramesWithBigEndianLengthAndWrapperDecryptGivesTheFrameBack() {
        byte[] control = {0x1a, 0x03};
        byte[] packet = WhrHexDataAnalysis.encrypt(WhrPublicConstants.WhrProtocalType.Mac, "aabbccddeeff", null, "",
                control, KEY, IV);
        byte[] body = ByteArrayUtils.subBytes(packet, 4, packet.length - 4);
        // The 4-byte prefix is the body's length in big-endian order, for example 288 = 0x120,
        // which gives {0, 0, 1, 0x20}.
        assertArrayEquals(ByteArrayUtils.intToByteArray(body.length), ByteArrayUtils.subBytes(packet, 0, 4));
        assertArrayEquals(new byte[]{0, 0, 1, 0x20}, ByteArrayUtils.intToByteArray(288));

        byte[] expected = ByteArrayUtils.concat("0;aabbccddeeff;".getBytes(StandardCharsets.US_ASCII),
                AesUtils.aes_encrypt(control, KEY, IV));
        assertArrayEquals(expected, WhrEncryptUtils.wrapperDecrypt(body));
    }

    @Test
    public void binaryStringsKeepLeadingZeroBytes() {
        // Each byte gives 8 digits, so the zero byte still shows as eight zeros before 00000101.
        assertEquals("0000000000000101", WhrEncryptUtils.bytesToBinaryString(new byte[]{0, 5}));
    }

    @Test(timeout = 20000)
    public void execWaitsForACommandWithLongOutput() {
        // 488895 is the count of the digits of 1 to 100000 alone (9 + 180 + 2700 + 36000 + 450000
        // + 6), so the check holds only if the returned text has no line breaks.
        assertEquals(488895, SystemUtils.exec("seq 100000", true).length());
    }
}
