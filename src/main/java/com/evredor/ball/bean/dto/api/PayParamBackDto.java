/*
 * Carries the two-field answer of an address check, read from JSON with any extra keys in the
 * reply skipped.
 */
package com.evredor.ball.bean.dto.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Result of an e-mail address check: code 1 valid (or not checked), 0 rejected; msg holds the raw
 * answer or the error.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDto {
    private int code;
    private String msg;
}
