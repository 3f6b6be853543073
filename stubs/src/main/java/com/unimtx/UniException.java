package com.unimtx;

/**
 * Stands in for the unimtx SMS SDK's error: the request could not be made or the host's answer
 * could not be read.
 */
public class UniException extends Exception {

    public UniException(String message) {
        super(message);
    }

    public UniException(String message, Throwable cause) {
        super(message, cause);
    }
}
