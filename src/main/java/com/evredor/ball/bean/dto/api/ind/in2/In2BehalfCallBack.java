/*
 * Jackson-bound holder for a payout callback body. Lombok generates accessors, equals and
 * toString, and every field, amounts included, stays a string exactly as received.
 */
package com.evredor.ball.bean.dto.api.ind.in2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Unknown JSON properties are skipped, so extra callback fields do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class In2BehalfCallBack {

        private String order_number ;// 代付申请平台订单号
        private String status ;// 订单状态
        private String merchantid ;// 商户号
        private String out_trade_no ;// 商户订单号
        private String total_fee ;// 代付方发出金额（元）
        private String poundage ;// 手续费（元）
        private String account_fee ;// 到账金额（总金额-手续费）（元）
        private String fail_info; // 失败提现原因
        private String utr ;// 流水号
        private String sign ;// 签名
        private String is_reverse;
        private String ext;
}
