package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.t.TpayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * T支付pay
 *
 */
public interface IPlayerPayServiceT
{
    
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
     *
     * @param paymentManagement
     * @param payParam
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam);
    
    /**
     * Deposit callback, parsed into TpayCallBack. Requests instead use the shared PayParamDtoFast
     * type, and this interface declares no payout methods.
     */
    String payCallBack(TpayCallBack callBack);
    
}
