/*
 * Declares the operations for one payment channel: building a payment URL for a player, handling
 * its payment callback, and requesting a payout to a bank card plus its callback. The interface
 * fixes no call order or shared state.
 */
package com.evredor.ball.service.pay.ida;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.joy.PayCallBackDtoJoy;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceJoy {

    public BaseResponse getPayUrl(BallPlayer ballPlayer, Double price, String orderType, BallPaymentManagement playerPayParam);

    public BaseResponse getPayUrlSafe(BallPlayer ballPlayer, Double price, String orderType, BallPaymentManagement playerPayParam);

    public String requestPayUrl(BallPaymentManagement payParam, PayParamDtoTnz payParamDtoTnz);

    public String payCallBack(PayCallBackDtoJoy payCallBackDto);

    /**
     * Payout parameters arrive as an untyped String-keyed map, unlike the typed
     * BallPaymentManagement used by getPayUrl.
     */
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard ballBankCard, Map<String, Object> playerPayParam);

    /**
     * Takes the same callback DTO as payCallBack but returns nothing.
     */
    public void behalfCallBack(PayCallBackDtoJoy payCallBackDto);
}
