package com.evredor.ball.bean.dto.api.ind.lame;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * 代付回调对象
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoLame {

    /**
     * 收银宝流水号
     */
    private String authNo;

    /**
     * 商户订单号
     */
    private String txnNo;

    /**
     * 平台流水号
     */
    private String outTxnNo;

    /**
     * 扩展字段
     */
    private String txnExtend;

    /**
     * 签名串：所有请求和响应参数（除 sign）和（authNo|txnNo|outTxnNo|payStatus）混和进行签名
     */
    private String sign;

    /**
     * 当订单成功等状态为 1
     */
    private String payStatus;

    /**
     * 代付金额
     */
    private String txnAmount;

    /**
     * 渠道流水号
     */
    private String utrNo;

    /**
     * 回调信息  eg:CLEANED 代表拒绝
     */
    private String extInfo;

}
