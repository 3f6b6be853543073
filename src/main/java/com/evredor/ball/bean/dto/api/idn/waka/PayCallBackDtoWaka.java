/*
 * Jackson-bound holder of string fields with Lombok accessors; unknown JSON properties are
 * ignored, and amounts stay strings so their text is kept unparsed.
 */
package com.evredor.ball.bean.dto.api.idn.waka;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoWaka {

    private String mer_no;

    private String order_no;

    private String paytypecode;

    private String order_amount;

    private String order_realityamount;

    /**
     * 交易状态
     */
    private String status;

    private String sign;

    private String sys_no;

    private String fee;

    private String extInfo;

}
