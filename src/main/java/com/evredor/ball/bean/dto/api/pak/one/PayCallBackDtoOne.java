/*
 * Binds only the envelope of an encrypted notice; data stays the raw encrypted text, and other
 * keys are skipped.
 */
package com.evredor.ball.bean.dto.api.pak.one;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Encrypted notice; data decrypts to a {@link PayCallBackDtoOne2}.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoOne {
    private String data;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
