/*
 * Reads the DR and Able reply. The code field is an Integer: it is null when absent, and a
 * non-numeric code fails the read. The data field holds text values.
 */
package com.evredor.ball.bean.dto.api.ind.dr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a deposit or payout request of the DR and ABLE gateways.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoDR {
    /**
     * 1 is success.
     */
    private Integer code;
    private String msg;
    /**
     * Holds rechargeUrl for a deposit.
     */
    private Map<String, String> data;
}
