/*
 * Request body of the secure1 step, holding only the code.
 */
package com.evredor.ball.bean.dto.req.player;

import lombok.Data;

@Data
public class RiskSecure1Request {
    /**
     * The SMS or mail code for secure1. Not required here: secure3/res binds this same request
     * without a code, and a missing code fails the code check in the service instead.
     */
    private String code;
}
