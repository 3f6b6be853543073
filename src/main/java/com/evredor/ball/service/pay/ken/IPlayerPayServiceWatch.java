/*
 * Declares the payment contract an implementation provides: producing deposit pay URLs for a
 * player, posting a prepared pay request, taking deposit callbacks, and sending and receiving
 * on-behalf (withdrawal) requests; every implementing class supplies all six methods.
 */
package com.evredor.ball.service.pay.ken;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceWatch {

    /**
     * Takes the player, the amount, a bank id and the chosen payment channel record, and wraps its
     * result in a BaseResponse.
     */
    BaseResponse getPayUrl(BallPlayer ballPlayer, Double money, String bankId, BallPaymentManagement channelResponse);


    BaseResponse getPayUrlSafe(BallPlayer ballPlayer, Double money, String bankId, BallPaymentManagement channelResponse);

    /**
     * Returns a plain String and receives the parameters both as a DTO and as an already built
     * string.
     */
    String requestPayUrl(BallPaymentManagement channelResponse, PayParamDtoTnz dto, String payParams);

    String payCallBack(SunPayCallBack payCallBack);

    /**
     * Takes the on-behalf record, the withdrawal log entry and the bank card, plus an untyped
     * parameter map.
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalfFirst, BallLoggerWithdrawal loggerRequest, BallBankCard card, Map<String, Object> param);

    /**
     * Returns nothing, so the callback's outcome is not passed back through this interface.
     */
    void behalfCallBack(SunBehalfCallBack sunBehalfCallBack);

}
