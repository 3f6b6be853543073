/*
 * Declares the deposit contract for one payment channel: get a payment link from the player,
 * amount, IP and channel settings, request the pay address from the channel settings and a request
 * object, and handle the channel's callback.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.tn.TnPayCallback;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceTN {

    /**
     * 获取支付连接
     *
     * @param player
     * @param amount
     * @param ip
     * @param paymentManagement
     * @return
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip, BallPaymentManagement paymentManagement);
    
    /**
     * 去支付地址
     * @param paymentManagement
     * @param payParam
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam);

    /**
     * Takes the channel's payment notification; the meaning of the returned String is set by each
     * implementation.
     */
    String payCallBack(TnPayCallback callBack);
}
