package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.PayParamDto;

/**
 * 玩家支付请求接口 (USDT, through the merchant back end)
 */
public interface IPlayerPayService {

    /**
     * 商户后台 获取usdt付款地址: the back end's JSON answer holding UrlAddress, or "" when no
     * address was given.
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDto payParamDto);
}
