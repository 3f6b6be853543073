/*
 * Carries a payment callback's fields as plain Strings, amounts and status included, bound by
 * Jackson from JSON, with Lombok generating the accessors.
 */
package com.evredor.ball.bean.dto.api.idn.pn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Fields absent from this class are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PayCallBackDtoPn {
    private String mer_no;                  // 商户号
    private String order_no;                // 商户单号
    private String paytypecode;             // 二维码类型
    private String order_amount;            // 总价格
    private String order_realityamount;     // 实际价格
    private String status;                  // 支付状态
    private String sign;                    // 签名
    private String extInfo;                 // 可选传入商户自定义参数
}
