/*
 * Declares the Boy operations. getPayUrl starts from a BallPlayer and amount, and requestPayUrl
 * takes the shared PayParamDtoTnz. PayCallBackDtoBoy from the egy.boy package is used for both pay
 * and behalf callbacks, and behalfRequest takes the withdrawal-side records.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.boy.PayCallBackDtoBoy;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceBoy {
    /**
     * playerId is typed BallPlayer; amount is a boxed Double, so a null can reach implementations.
     */
    BaseResponse getPayUrl(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    String payCallBack(PayCallBackDtoBoy p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    /**
     * Shares PayCallBackDtoBoy with payCallBack, but this variant returns void.
     */
    void behalfCallBack(PayCallBackDtoBoy p);
}
