package com.evredor.ball.bean.dto.api.idn.fine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply to a payout request. Unknown keys are ignored, so any key that matches no field, including
 * a snake_case key against these camelCase fields, leaves that field null instead of failing.
 * Amounts and fee stay strings, so no number parsing happens here.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfParamBackDtoFine {

    /**
     * plat_resp_code   String   平台返回编码
     */
    private String platRespCode;
    /**
     * plat_resp_message String   平台返回消息
     */
    private String platRespMessage;
    /**
     * plat_order_num   String   平台订单号
     */
    private String platOrderNum;
    /**
     * order_num String   商家订单号
     */
    private String orderNum;
    /**
     * status   String   代付状态
     */
    private String status;
    /**
     * status_msg   String   代付状态备注
     */
    private String statusMsg;
    /**
     * money    String   订单金额
     */
    private String money;
    /**
     * fee  String   手续费
     */
    private String fee;
    /**
     * fee_type String   手续费扣除类型
     */
    private String feeType;
    /**
     * bank_code    String   银行编码
     */
    private String bankCode;

    /**
     * number   String   银行卡号
     */
    private String number;
    /**
     * name String   银行卡用户姓名
     */
    private String name;
    /**
     * description  String   描述
     */
    private String description;
    /**
     * plat_sign    String   平台签名
     */
    private String platSign;

}
