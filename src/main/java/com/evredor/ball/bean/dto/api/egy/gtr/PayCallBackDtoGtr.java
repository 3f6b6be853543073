/*
 * Holds a callback payload that Jackson binds, ignoring unknown properties; Lombok adds accessors,
 * equals, hashCode and toString.
 */
package com.evredor.ball.bean.dto.api.egy.gtr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true )
public class PayCallBackDtoGtr {

    private String tradeNo;

    private String orderNo;

    private String realAmount;

    private String orderAmount;

    /**
     * Boxed, so a missing value stays null.
     */
    private Integer payStatus;

    private String sign;

    private String extInfo;
}
