/*
 * Holds an inbound Tda behalf notice as text. The ext_info field keeps its snake_case name, so
 * Lombok's accessors are getExt_info and setExt_info.
 */
package com.evredor.ball.bean.dto.api.egy.tda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoTda {
    private String mchOrderNo;
    private String transferId;
    private String state;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext_info;
}
