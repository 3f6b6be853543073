/*
 * Holds a callback payload that Jackson binds by snake_case field name, with all values as strings
 * and unknown properties ignored.
 */
package com.evredor.ball.bean.dto.api.egy.jy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true )
public class BehalfCallBackDtoJY {
    private String err_code;

    private String err_msg;

    private String mer_no;

    private String mer_order_no;

    private String order_amount;

    private String ccy_no;

    private String order_no;

    /**
     * Both times stay raw strings, so no date parsing or format check happens during binding.
     */
    private String create_time;

    private String pay_time;

    private String status;

    private String sign;

    private String extInfo;

}
