/*
 * Turns a pay type's multi-line bank text into a list on demand. The JSON mapper fills name and
 * banks and skips unknown keys, and getBanksArr builds the list again on each call.
 */
package com.evredor.ball.bean.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One entry of BallFbConfig.payTypes, e.g. {"name":"bank","banks":"abc\naaa"}.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FbConfigTypes {
    /**
     * 收款方式 (bank, wallet ...)
     */
    private String name;
    /**
     * Bank or wallet names, one a line.
     */
    private String banks;

    /**
     * The lines of banks, trimmed, without blank lines; computed on each call.
     */
    public List<String> getBanksArr() {
        List<String> res = new ArrayList<>();
        if (banks == null) {
            return res;
        }
        // Splitting on \r?\n accepts both Unix and Windows line ends, so "abc\r\n\n aaa " gives
        // [abc, aaa], and a null banks gives an empty list rather than null.
        for (String item : banks.split("\\r?\\n")) {
            if (!item.trim().isEmpty()) {
                res.add(item.trim());
            }
        }
        return res;
    }
}
