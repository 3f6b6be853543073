/*
 * Validated body of the secure3 KYC step. Both fields must be non-blank, or binding fails with the
 * named key.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class RiskSecure3Request {
    /**
     * The device meta info the H5 page gets from getMetaInfo(), passed on to the KYC service.
     */
    @NotBlank(message = "infoIsEmpty")
    private String info;
    /**
     * Where the KYC page sends the player back after the face check.
     */
    @NotBlank(message = "returnUrlIsEmpty")
    private String returnUrl;
}
