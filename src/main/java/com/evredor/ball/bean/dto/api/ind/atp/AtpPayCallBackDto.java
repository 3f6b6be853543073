/*
 * Binds a nested deposit notice: the outer object holds the resource block and ext, and AtpBody
 * holds the trade fields inside it. Both levels ignore undeclared keys, so extra keys inside
 * resource are dropped too.
 */
package com.evredor.ball.bean.dto.api.ind.atp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice; the signature travels in the request headers.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AtpPayCallBackDto {
    /**
     * Null when the JSON has no resource key, so the trade fields can only be read after checking
     * it.
     */
    private AtpBody resource;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;

    /**
     * The deposit itself. Amounts stay text, keeping the sent value unchanged.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AtpBody {
        private String outTradeNo;
        private String tradeAmount;
        /**
         * "SUCCESS" when paid.
         */
        private String tradeStatus;
    }
}
