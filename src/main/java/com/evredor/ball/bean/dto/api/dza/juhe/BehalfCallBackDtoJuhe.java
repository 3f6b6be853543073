/*
 * Holds an inbound Juhe notice as plain strings, so values such as moeny reach the code exactly as
 * sent; keys not declared here are ignored when reading JSON.
 */
package com.evredor.ball.bean.dto.api.dza.juhe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoJuhe {
    private String status;
    private String orderid;
    /**
     * Amount; the gateway spells the key "moeny" and signs it so.
     */
    private String moeny;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
