/*
 * Declares the same five operations as IPlayerPayServiceAdm, with identical parameter types
 * including PayCallBackDtoAdm for both callbacks, and adds getPayUrlSafe. An implementation of
 * this type therefore also has to supply the extra pay-URL entry.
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

public interface IPlayerPayServiceAdma {
    BaseResponse getPayUrl(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    String payCallBack(PayCallBackDtoAdm p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    void behalfCallBack(PayCallBackDtoAdm p);

    /**
     * getPayUrlSafe has the same signature as getPayUrl, so the two differ only by name; playerId
     * is a BallPlayer entity, not an id.
     */
    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);
}
