/*
 * Declares one payment channel's operations: building a deposit pay link for a player, amount and
 * client IP under a payment-management record, sending the pay request, and handling its callback.
 * A second pair sends a request tied to a withdrawal log entry and a bank card and handles its
 * callback; both callbacks take the same PayCallBackDtoLL type.
 */
package com.evredor.ball.service.pay.ken;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ken.PayCallBackDtoLL;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceLL {
    /**
     * 根据player支付
     * @param player
     * @param amount
     */
    BaseResponse getPayUrl(BallPlayer player, Double amount, String ip,
			   BallPaymentManagement ballPaymentManagement);

    /**
     * Same inputs as getPayUrl and also returns a BaseResponse rather than a bare URL string.
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip, BallPaymentManagement management);

    /**
     * 发起支付请求
     * @param management
     * @param param
     */
    String requestPayUrl(BallPaymentManagement management, PayParamDtoTnz param);

    /**
     * 回调更新
     * @param param
     */
    String payCallBack(PayCallBackDtoLL param);

    /**
     * Combines the BallPayBehalf record, the withdrawal log entry and the bank card with an open
     * map for extra request parameters.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard ballBankCard,
                               Map<String, Object> params);

    void behalfCallBack(PayCallBackDtoLL callBack);
}
