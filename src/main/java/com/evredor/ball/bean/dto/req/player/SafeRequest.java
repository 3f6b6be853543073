/*
 * Carries a money amount and payment id; missing values report the validator's default message.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SafeRequest {

    @NotNull
    private Double money;
    @NotNull
    private Long payId;
}
