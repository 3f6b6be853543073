/*
 * Holds an inbound Wown behalf notice with id, referenceId, status and sign as text; undeclared
 * keys are ignored on reading.
 */
package com.evredor.ball.bean.dto.api.idn.wown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoWown {
    private String id;
    private String referenceId;
    private String status;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
