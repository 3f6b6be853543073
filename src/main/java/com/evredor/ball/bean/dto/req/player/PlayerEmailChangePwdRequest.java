/*
 * Validated body of the mail-code password reset. Each message names the key returned when that
 * check fails.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * Sets a new password with the code mailed to the account's email.
 */
@Data
public class PlayerEmailChangePwdRequest {
    @NotBlank(message = "usernameIsEmpty")
    private String username;
    @NotBlank(message = "codeIsNull")
    private String code;
    @Size(min = 6, max = 20, message = "passwordSizeError")
    @NotBlank(message = "newpwdIsEmpty")
    private String newPwd;
    @Size(min = 6, max = 20, message = "passwordSizeError")
    @NotBlank(message = "confirmedIsEmpty")
    private String twicePwd;
}
