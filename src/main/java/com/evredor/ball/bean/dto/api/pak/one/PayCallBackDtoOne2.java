/*
 * Binds the decrypted notice text into four text fields and skips any further keys.
 */
package com.evredor.ball.bean.dto.api.pak.one;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Decrypted content of a {@link PayCallBackDtoOne} notice.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoOne2 {
    private String merchantNo;
    private String channelNo;
    private String amount;
    private String status;
}
