package com.evredor.ball.bean.dto.api.ind.ovs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Fields the callback sends beyond these are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BehalfCallBackDtoOvs {

    private String mer_id;//商户号	String(32)	是

    private String mer_order_no;//商户订单号	String(32)		代付请求时返回商户的订单号

    private String pay_order_no;//OVO订单号	String(32)		请求接口时返回我们的订单号

    private String pay_amount;//提现金额	String(32)		此笔代付订单金额，单位：卢比（Rp）

    private String desc;//代付描述	String(32)		代付描述

    private String fee;//手续费	String(32)		此笔订单手续费，单位：卢比（Rp）

    private String pay_time;//代付时间	String(32)		代付时间

    private String sign;//签名登录平台后可在系统管理-API管理界面获取秘钥

    /**
     * Held as Integer, so the leading zero is lost: status 03 is read and compared as 3.
     */
    private Integer status;//代付状态	String(32)		00: 待处理 	01: 代付中 	02: 代付成功 	03:代付失败 	04: 重试失败 	10:待重试 17: 订单已关闭

    private String extInfo;//自定义参数	String(32)		成功时回调中返回此参数

}
