package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ind.yu.YuPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Deposit-only channel. getPayUrlSafe takes the player, amount and IP, while requestPayUrl takes
 * the shared PayParamDtoTnz, and callbacks use YuPayCallBack.
 */
public interface IPlayerPayServiceYU {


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
     * 请求支付地址
     * @param paymentManagement
     * @param payParam
     * @return
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * 回调
     * @param callBack
     * @return
     */
    String payCallBack(YuPayCallBack callBack);
}
