/*
 * Holds an inbound Td pay notice as text, including utr and the two order numbers orderNo and
 * userOrderNo. Keys not declared here are ignored on reading.
 */
package com.evredor.ball.bean.dto.api.egy.td;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoTd {
    private String code;
    private String msg;
    private String orderNo;
    private String utr;
    private String userOrderNo;
    private String payAmount;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
