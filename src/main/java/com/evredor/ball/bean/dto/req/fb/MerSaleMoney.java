/*
 * Carries a required pair of Long bounds, bmin and bmax; nothing here checks their order.
 */
package com.evredor.ball.bean.dto.req.fb;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class MerSaleMoney {
    @NotNull(message = "bminIsNull")
    private Long bmin;
    @NotNull(message = "bmaxIsNull")
    private Long bmax;
}
