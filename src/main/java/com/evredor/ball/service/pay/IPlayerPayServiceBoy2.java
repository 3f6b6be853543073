/*
 * Declares the Boy2 operations, matching IPlayerPayServiceBoy method for method. The only type
 * difference is PayCallBackDtoBoy2 in place of PayCallBackDtoBoy for both callbacks. getPayUrl,
 * requestPayUrl and behalfRequest keep the same parameter and return types.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.boy.PayCallBackDtoBoy2;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceBoy2 {
    BaseResponse getPayUrl(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    /**
     * Returns a String, while behalfCallBack, with the same PayCallBackDtoBoy2 input, returns
     * nothing.
     */
    String payCallBack(PayCallBackDtoBoy2 p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    void behalfCallBack(PayCallBackDtoBoy2 p);
}
