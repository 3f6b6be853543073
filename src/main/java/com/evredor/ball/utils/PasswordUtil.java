/*
 * Hashes text with MD5 into lowercase hex; genPasswordMd5 applies the hash twice to make stored
 * passwords.
 */
package com.evredor.ball.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordUtil {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex characters. Channels that want upper case call
     * toUpperCase themselves.
     */
    public static String genMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null str throws NullPointerException here.
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives two hex digits, high half first; masking with 0xF drops the
                // sign, so byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored form of a player's login or pay password: the MD5 of the MD5 of the plain text,
     * lowercase hex. Stored values are compared with this for equality.
     */
    public static String genPasswordMd5(String password) {
        return genMd5(genMd5(password));
    }
}
