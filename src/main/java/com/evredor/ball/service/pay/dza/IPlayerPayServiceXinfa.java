/*
 * Declares the same deposit and payout contract for another channel: deposit URL creation from a
 * player, an amount and a channel record; an outbound request that returns a String; a payout
 * request for a withdrawal and bank card; and two callback handlers with their own DTO types.
 */
package com.evredor.ball.service.pay.dza;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.dza.xinfa.BehalfCallBackDtoXinfa;
import com.evredor.ball.bean.dto.api.dza.xinfa.PayCallBackDtoXinfa;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceXinfa {

    /**
     * 获取xfacj支付URL
     */
    BaseResponse getPayUrl(BallPlayer player, Double account, String channelName, BallPaymentManagement paymentManagement);

    /**
     * Takes the same parameters as getPayUrl and also answers with a BaseResponse.
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double account, String channelName, BallPaymentManagement paymentManagement);

    /**
     * Takes the channel record and parameters of the PayParamDtoTnz type, and returns a plain
     * String rather than a BaseResponse.
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * xfa代付请求
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal loggerWithdrawal, BallBankCard bankCard, Map<String, Object> payChannelProperty);

    /**
     * 代付回调
     */
    void behalfCallBack(BehalfCallBackDtoXinfa behalfCallBackDtoXinfa);

    /**
     * 代收回调
     */
    String payCallBack(PayCallBackDtoXinfa payCallBackDtoXinfa);
}
