/*
 * Holds a payment request's reply as String fields; Lombok adds accessors, a builder and both
 * constructors, the no-argument one letting Jackson create the object before setting fields.
 */
package com.evredor.ball.bean.dto.api.idn.pn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unlisted JSON fields are dropped instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PayParamBackDtoPn {

    /** 商户号 **/
    private String mer_no;

    /** 商户订单号 **/
    private String order_no;

    /** 总价格 **/
    private String order_amount;

    /** 状态 **/
    private String status;

    /** 成功时返回字段 **/
    private String success;

    /** 异常时返回字段 **/
    private String fail;

    /** 处理结果返回讯息 **/
    private String status_mes;

    /** 网址 **/
    private String order_data;
}
