/*
 * Carries a phone number and an area code, each required to be digits only.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Pattern;

import lombok.Data;

@Data
public class PlayerRegistPhoneRequest {
    /**
     * An empty string fails both checks; "+86" fails the pattern because the plus sign is not a
     * digit.
     */
    @Pattern(regexp = "\\d+", message = "phoneIsInvalid")
    @NotEmpty(message = "phoneIsEmpty")
    private String phone;
    @Pattern(regexp = "\\d+", message = "phoneIsInvalid")
    @NotEmpty(message = "phoneIsEmpty")
    private String areaCode;
}
