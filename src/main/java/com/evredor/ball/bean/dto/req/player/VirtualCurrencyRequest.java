/*
 * Validated body that adds a virtual currency address of a given type, capped at 128 characters.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class VirtualCurrencyRequest {
    @NotEmpty(message = "typeIsEmpty")
    private String type;
    @NotEmpty(message = "addressIsEmpty")
    @Size(max = 128, message = "addressTooLong")
    private String address;
}
