/*
 * Request body with an order number and an amount. Lombok generates accessors, a builder and
 * constructors.
 */
package com.evredor.ball.bean.dto.api.ind.in3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PayRequestDto3 {

    private String orderNo;
    /**
     * Kept as text, so no numeric format is checked here.
     */
    private String orderAmount;

}
