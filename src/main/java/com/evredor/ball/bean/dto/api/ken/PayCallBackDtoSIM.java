/*
 * Holds a payment callback payload that Jackson reads from JSON, skipping unknown keys, while
 * Lombok supplies accessors, a builder and both constructors.
 */
package com.evredor.ball.bean.dto.api.ken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoSIM {
    private String merchant_id;
    private String platform_order;
    private String merchant_order;
    private String currency;
    /**
     * Amounts are kept as text rather than parsed into numbers, so any arithmetic needs an
     * explicit conversion.
     */
    private String order_amount;
    private String real_amount;
    private String merchant_amount;
    private String order_status;
    private String merchant_snglefee;
    private String merchant_rate;
    private String order_time;
    private String success_time;
    private String message;
    private String sign;
    private String extInfo;
}
