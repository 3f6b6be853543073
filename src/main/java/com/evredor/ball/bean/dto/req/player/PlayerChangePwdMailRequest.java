/*
 * Validated request body. Each @NotBlank message is a message key, so an empty username or email
 * fails binding with that key before the service runs.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Asks for a mail code while logged out (forgotten password): the account and its bound email.
 */
@Data
public class PlayerChangePwdMailRequest {
    @NotBlank(message = "usernameIsEmpty")
    private String username;
    @NotBlank(message = "emailIsNull")
    private String email;
}
