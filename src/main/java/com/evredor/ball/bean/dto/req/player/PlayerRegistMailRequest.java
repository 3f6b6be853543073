/*
 * Validated body of the registration mail-code request.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Asks for a mail code while registering: the address to send to and the username being
 * registered.
 */
@Data
public class PlayerRegistMailRequest {
    @Email(message = "emailNotValid")
    @NotBlank(message = "emailIsNull")
    private String email;
    /**
     * Optional; only recorded with the sent code and in the mail log.
     */
    private String username;
}
