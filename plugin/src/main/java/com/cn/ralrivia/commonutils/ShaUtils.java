/*
 * Hashes a string with SHA-256 and returns the 32-byte digest as 64 lowercase hex characters.
 */
package com.cn.ralrivia.commonutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * sha
 */
public class ShaUtils {
    /**
     * sha 256 return lowercase hex string
     *
     * @param source source string
     */
    public static String sha256hexStr(String source) throws NoSuchAlgorithmException {
        //获得一个只提供SHA-256算法的摘要类
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across platforms.
        sha.update(source.getBytes());

        StringBuilder result = new StringBuilder();
        byte[] strTemp = sha.digest();  //生成散列码值
        for (byte b : strTemp) {
            // %02X keeps leading zeros and maps negative bytes to unsigned: 0x0A gives "0a" and -1
            // gives "ff".
            result.append(String.format("%02X", b).toLowerCase());
        }

        return result.toString();
    }
}
