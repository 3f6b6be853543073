package com.unimtx;

/**
 * Stands in for the unimtx SMS SDK's response: the result code the SMS host answered ("0" means
 * accepted).
 */
public class UniResponse {

    public String code;

    public UniResponse(String code) {
        this.code = code;
    }
}
