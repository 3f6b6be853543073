/*
 * Holds a payment reply that Jackson reads from JSON. Unknown keys are skipped, and Lombok
 * generates the accessors.
 */
package com.evredor.ball.bean.dto.api.ind.ptm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTMPayResponse {

    /**
     * Boxed Integer, so it stays null when the reply omits it.
     */
    private Integer returncode;
    private String payurl;
    private String sign;

}
