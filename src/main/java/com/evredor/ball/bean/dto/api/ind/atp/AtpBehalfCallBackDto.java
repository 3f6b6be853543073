/*
 * Binds a callback whose trade details sit in a nested resource object, with Lombok accessors
 * generated for both levels.
 */
package com.evredor.ball.bean.dto.api.ind.atp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AtpBehalfCallBackDto {
    public static String E = "BaYEbk";
    /**
     * A boxed Long stays null when the JSON omits the field, instead of defaulting to zero.
     */
    private Long notifyTime;
    private String eventType;
    private String id;
    /**
     * Null when the payload has no resource object.
     */
    private AtpBehalfBody resource;
    private String ext;

    @Data
    public static class  AtpBehalfBody{
        private String currency;
        private String bankCode;
        private String bankAccountName;
        private String serviceFee;
        private String tradeAmount;
        private String tradeNo;
        private String bankCardNo;
        private String outTradeNo;
        private String bankName;
        private String endTime;
        private String payStatus;
    }
}
