package com.evredor.ball.service.pay.ken.fast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * fast plus支付回调信息
 * <p>
 * description  jackson 反序列化忽略非法 key
 * </p>
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackFast2 {

    /**
     * 第三方系统内部的订单号
     */
    private String sysOrderNo;
    /**
     * 成功订单金额
     */
    private String sucOrderAmount;
    /**
     * 充值完成时间
     */
    private String resultTime;

    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 充值金额
     */
    private String orderAmount;
    /**
     * 充值订单时间
     */
    private String orderTime;
    /**
     * 签名
     */
    private String sign;
    /**
     * 商户号
     */
    private String merchantNo;
    /**
     * 充值状态
     */
    private String status;
    /**
     * 回调处理信息
     */
    private String message;
    /**
     * 备注信息
     */
    private String extInfo;
}
