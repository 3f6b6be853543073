package com.evredor.ball.bean.dto.api.idn.pn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Payout callback body. Field names keep the snake_case keys, so Jackson binds them directly.
 * Unknown keys are ignored, and absent ones stay null.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoPn {
    /**
     * mer_no   String   商家号
     */
    private String mer_no;
    /**
     * order_no String   商家订单号
     */
    private String order_no;
    /**
     * order_amount String   订单金额
     */
    private String order_amount;
    /**
     * order_realityamount  String   实际付款金额
     */
    private String order_realityamount;
    /**
     * currency String   货币代码
     */
    private String currency;
    /**
     * result   String   支付结果
     */
    private String result;
    /**
     * result_mes   String   支付结果描述
     */
    private String result_mes;
    /**
     * sys_no   String   流水号
     */
    private String sys_no;
    /**
     * sign String   参数签名
     */
    private String sign;
    /**
     * extInfo  String   拓展信息
     */
    private String extInfo;

}
