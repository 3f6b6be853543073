/*
 * Holds an IN deposit request as two text fields. It has no builder, unlike the CHA request, so it
 * is filled through setters.
 */
package com.evredor.ball.bean.dto.api.ind.in;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit request of the IN channel.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayRequestDtoIN {
    private String orderNo;
    /**
     * The amount is held as text, so no numeric rounding happens here.
     */
    private String orderAmount;
}
