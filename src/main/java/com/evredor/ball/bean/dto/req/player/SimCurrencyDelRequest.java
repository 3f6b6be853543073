/*
 * Body that names the sim currency entry to delete by its id.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SimCurrencyDelRequest {
    @NotNull(message = "idIsEmpty")
    private Long id;
}
