/*
 * Carries a payment password of at most 30 characters and a required money amount.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class ToBalanceRequest {
    @NotEmpty(message = "payPwdIsEmpty")
    @Size(max = 30, message = "payPwdTooLong")
    private String payPwd;
    /**
     * Only a null amount is rejected; its sign and size are not checked here.
     */
    @NotNull(message = "moneyIsEmpty")
    private Double money;
}
