/*
 * Holds an incoming callback's fields as plain strings for Jackson binding, with Lombok generating
 * the accessors, both constructors and a builder.
 */
package com.evredor.ball.bean.dto.api.ken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, and the no-argument
 * constructor lets Jackson create the object before setting its fields.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
public class BehalfCallBackDtoSIM {

    private String merchant_id;

    private String platform_order;

    private String merchant_order;

    private String currency;

    private String order_amount;

    private String order_transaction;

    private String order_status;

    private String merchant_snglefee;

    private String merchant_rate;

    private String order_time;

    private String success_time;

    private String message;

    private String sign;

    private String extInfo;


}
