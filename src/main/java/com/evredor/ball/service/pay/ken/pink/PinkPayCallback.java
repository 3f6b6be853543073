package com.evredor.ball.service.pay.ken.pink;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * PINK支付 充值/代付回调 (bound from the request parameters). The order fields arrive as the JSON
 * text params (read as PinkPayCallbackParams); the signature covers merchant number, params,
 * "MD5", timestamp and the key.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PinkPayCallback {
    /**
     * 订单信息 JSON
     */
    private String params;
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
