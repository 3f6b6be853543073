/*
 * Builds a CHA deposit request from the order number and amount through Lombok's builder or either
 * constructor. Unknown keys are skipped if it is read back from JSON.
 */
package com.evredor.ball.bean.dto.api.ind.cha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayRequestDtoCHA {
    private String orderNo;
    /**
     * The amount is held as text, so no numeric rounding happens here.
     */
    private String orderAmount;
}
