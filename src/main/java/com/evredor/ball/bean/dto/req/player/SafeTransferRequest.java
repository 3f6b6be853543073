/*
 * Carries a payment password, a target username and an amount for a transfer.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class SafeTransferRequest {
    /**
     * Length is capped at 30 with no minimum, so a one-character value passes.
     */
    @NotEmpty(message = "payPwdIsEmpty")
    @Size(max = 30, message = "payPwdTooLong")
    private String payPwd;
    @NotEmpty(message = "usernameIsEmpty")
    private String aimName;
    @NotNull(message = "moneyIsEmpty")
    private Double money;
}
