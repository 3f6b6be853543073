/*
 * Declares the AllPay operations using the CHA DTO family. The request side uses PayRequestDtoCHA,
 * pay notices use PayNoticeDtoCHA, and behalf notices use PayBehalfNoticeDtoCHA from the separate
 * behalfcha package. Here payCallBack returns BaseResponse, not a String as in most siblings.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.behalfcha.PayBehalfNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayRequestDtoCHA;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAllPay {
    /**
     * The entry point is named getAllPayPayUrl rather than getPayUrl, but has the same parameter
     * list as the other pay-URL methods.
     */
    BaseResponse getAllPayPayUrl(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayRequestDtoCHA requestDtoCHA);

    BaseResponse payCallBack(PayNoticeDtoCHA p);

    /**
     * Takes the behalf record, withdrawal log, bank card and a loose map of extra parameters, and
     * returns BaseResponse.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    void behalfCallBack(PayBehalfNoticeDtoCHA p);
}
