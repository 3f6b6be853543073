/*
 * Declares the same six operations as the other provider interfaces in this package, differing in
 * the callback DTO, which here is PayCallBackDtoV8 for both deposit and payout callbacks.
 */
package com.evredor.ball.service.pay.vdn;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.vdn.v8.PayCallBackDtoV8;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceV8 {
    BaseResponse getPayUrl(BallPlayer ballPlayer, Double amount, String channel, BallPaymentManagement ballPaymentManage);

    String requestPayUrl(BallPaymentManagement paymentManage, PayParamDtoTnz pushData);

    BaseResponse getPayUrlSafe(BallPlayer ballPlayer, Double amount, String channel, BallPaymentManagement ballPaymentManage);

    /**
     * Returns the callback string for the deposit callback, while behalfCallBack with the same DTO
     * returns void.
     */
    String payCallBack(PayCallBackDtoV8 callBackDtoV8);

    /**
     * requestBehalf is an untyped map passed alongside the payout entity, the withdrawal log and
     * the receiving bank card.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard receiving, Map<String, Object> requestBehalf);

    void behalfCallBack(PayCallBackDtoV8 callBackDtoV8);
}
