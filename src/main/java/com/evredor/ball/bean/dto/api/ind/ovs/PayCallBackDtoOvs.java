package com.evredor.ball.bean.dto.api.ind.ovs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Extra callback fields are skipped, so new provider keys do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PayCallBackDtoOvs {

    private String mer_id;//商户号

    private String pay_order_no;//OVO订单号		请求接口时返回我们的订单号

    private String mer_order_no;//商户订单号	String(32)		请求接口时商户传入的订单号

    private String amount;//实际支付金额	String(32)		单位：卢比，实际会有一些页面支付费用，所以付款金额可能不等于请求接口时的金额但一般来说不低于待支付金额

    private String desc;//接口描述信息	String(32)		暂无

    private String fee;//手续费	String(32)		商户OVO接口手续费

    private String pay_time;//付款时间	String(32)		OVO付款时间

    /**
     * Integer type drops leading zeros, so code 02 (success) arrives here as 2.
     */
    private Integer status;//订单状态	String(1)		01-付款中 02-付款成功 03-付款失败 07-已过期 08-已取消 15-投诉 17-关闭(理赔时使用)

    private String sign;//签名测试及生产环境可在我们提供的商户平台 API对接页面中 进行获取

    private String extInfo;//自定义参数		成功时回调接口的自定义参数

}
