package com.evredor.ball.service.pay.ken.now;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * NOW支付 充值/代付回调 (bound from the request parameters). The signature covers merchantNo,
 * the sorted JSON of the order fields, "MD5", timestamp and the key.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class NowPayCallback {
    /**
     * 商户号
     */
    private String merchantNo;
    /**
     * 商户订单号 (our order number)
     */
    private String merchantOrderNo;
    /**
     * 平台订单号
     */
    private String orderNo;
    /**
     * 通道编码
     */
    private String channelCode;
    /**
     * 订单金额
     */
    private String amount;
    /**
     * 实际支付金额
     */
    private String payAmount;
    /**
     * 手续费
     */
    private String fee;
    /**
     * 状态: 0、1 处理中, 2 成功, 其他 失败
     */
    private Integer status;
    /**
     * 代付冲正标记
     */
    private Integer reversal;
    /**
     * 失败信息
     */
    private String msg;
    /**
     * 成功时间
     */
    private String successTime;
    /**
     * 额外参数
     */
    private String extraParam;
    /**
     * 时间戳 (秒)
     */
    private String timestamp;
    /**
     * 签名
     */
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
