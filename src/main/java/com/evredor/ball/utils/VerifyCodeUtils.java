/*
 * Builds numeric codes of the requested length from one SecureRandom shared by all calls; a size
 * of 0 gives an empty string, and a negative size throws from the StringBuilder constructor.
 */
package com.evredor.ball.utils;

import java.security.SecureRandom;

/**
 * Random verification codes for mails.
 */
public class VerifyCodeUtils {

    /**
     * Digits only, so the code reads the same whatever case the player types.
     */
    private static final String VERIFY_CODES = "0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateVerifyCode(int verifySize) {
        StringBuilder code = new StringBuilder(verifySize);
        for (int i = 0; i < verifySize; i++) {
            code.append(VERIFY_CODES.charAt(RANDOM.nextInt(VERIFY_CODES.length())));
        }
        return code.toString();
    }
}
