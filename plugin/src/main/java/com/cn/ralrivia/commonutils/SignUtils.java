/*
 * Builds MD5 signatures through MD5Utils over fields joined with ';'. generateForShare hashes the
 * secret, then joins the timestamp, the join key, the last eight characters of sn and the last
 * eight of that hash. It hashes the joined text again and returns it in upper case.
 */
package com.cn.ralrivia.commonutils;

/**
 * 常用签名工具类
 */

@Deprecated
public class SignUtils {
    /**
     * 将各参数以';'拼接后生成md5签名
     */
    public static String generate(String clientId, String clientKey, String timestamp, String noncestr, String data) {
        StringBuilder source = new StringBuilder();
        source.append(clientId).append(';');

        // Only the WEB and APP ids, compared ignoring case, put a key part in the string. Client
        // APP with key abcdefg signs "APP;abcde;ts;nonce;data"; other ids sign "id;ts;nonce;data".
        if ("WEB".equalsIgnoreCase(clientId) || "APP".equalsIgnoreCase(clientId)) {
            // clientKey needs at least five characters here, or substring throws.
            source.append(clientKey.substring(0, 5)).append(';');
            source.append(timestamp).append(';');
            source.append(noncestr).append(';');
            source.append(data);
        } else {
            source.append(timestamp).append(';');
            source.append(noncestr).append(';');
            source.append(data);

        }

        return MD5Utils.string2MD5(source.toString());
    }

    public static String generateForShare(String timestamp, String joinKey, String sn, String secret) {
        String encryptedStr = "";
        String joinKeyMd5 = MD5Utils.string2MD5(secret);
        // sn needs at least eight characters, or substring throws.
        encryptedStr += timestamp + ";" + joinKey + ";" + sn.substring(sn.length() - 8);

        assert joinKeyMd5 != null;
        encryptedStr += ";" + joinKeyMd5.substring(joinKeyMd5.length() - 8).toLowerCase();
        encryptedStr = MD5Utils.string2MD5(encryptedStr);

        assert encryptedStr != null;
        return encryptedStr.toUpperCase();
    }
}
