/*
 * Holds an inbound Xinfa notice under the gateway's snake_case keys. The status key binds to an
 * Integer, so a non-numeric status fails the JSON read; every other value stays text.
 */
package com.evredor.ball.bean.dto.api.dza.xinfa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoXinfa {
    private String merchant_id;
    private String transfer_order;
    private String out_order_sn;
    private Integer status;
    private String money;
    private String time;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
