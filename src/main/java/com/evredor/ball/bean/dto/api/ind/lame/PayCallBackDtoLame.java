package com.evredor.ball.bean.dto.api.ind.lame;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * 代收回调对象
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoLame {

    /**
     * 商户订单号
     */
    private String txnNo;

    /**
     * 渠道流水号
     */
    private String utrNo;

    /**
     * 收银宝流水号
     */
    private String authNo;

    /**
     * 实付金额
     */
    private String txnAmount;

    /**
     * 金额
     */
    private String txnFinalAmount;

    /**
     * 平台流水号
     */
    private String outTxnNo;

    /**
     * 当订单成功等状态为 1
     */
    private String payStatus;

    /**
     * 原始交易时的交易扩展信息
     */
    private String txnExtend;

    /**
     * 签名串：所有请求和响应参数（除 sign）和（authNo|txnNo|outTxnNo|payStatus）混和进行签名
     */
    private String sign;

    /**
     * 回调信息  eg:CLEANED 代表拒绝
     */
    private String extInfo;

}
