/*
 * Declares the Adm operations: getPayUrl and requestPayUrl on the pay-URL side, and behalfRequest
 * for behalf requests. The two callbacks share PayCallBackDtoAdm from the idn.adm package, while
 * the request side uses the shared PayParamDtoTnz. No getPayUrlSafe variant is declared here.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.idn.adm.PayCallBackDtoAdm;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAdm {
    BaseResponse getPayUrl(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    /**
     * This method returns a String result, while behalfCallBack, which takes the same DTO type,
     * returns nothing.
     */
    String payCallBack(PayCallBackDtoAdm p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    void behalfCallBack(PayCallBackDtoAdm p);
}
