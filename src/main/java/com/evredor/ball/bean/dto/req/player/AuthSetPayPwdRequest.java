/*
 * Carries a new payment password and its repeat, each required and 6 to 20 characters long.
 */
package com.evredor.ball.bean.dto.req.player;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class AuthSetPayPwdRequest implements Serializable {
    private static final long serialVersionUID = -4189898441509940210L;
    /**
     * A null value reports only pwdIsEmpty because Size accepts null; "12345" fails only Size.
     */
    @NotEmpty(message = "pwdIsEmpty")
    @Size(min = 6, max = 20, message = "passwordSizeError")
    private String payPwd;
    @NotEmpty(message = "confirmedIsEmpty")
    @Size(min = 6, max = 20, message = "passwordSizeError")
    private String payPwdAgain;
}
