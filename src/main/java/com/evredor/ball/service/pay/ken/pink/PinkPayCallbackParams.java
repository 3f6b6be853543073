package com.evredor.ball.service.pay.ken.pink;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * PINK支付回调
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PinkPayCallbackParams {
    /**
     *产品标识
     */
    private String product;
    /**
     * 商家后台流水单号
     */
    private String merchant_ref;
    /**
     * 系统流水号
     */
    private String system_ref;
    /**
     * 充值金额
     */
    private String amount;
    /**
     * 实际充值金额
     */
    private String pay_amount;
    /**
     * 扣除手续费金额
     */
    private String fee;
    /**
     * 支付状态
     */
    private Integer status;
    /**
     * 成功时间
     */
    private Long success_time;
    /**
     * 额外参数
     */
    private String extend_params;
}
