/*
 * Declares the Able operations in two groups. getPayUrl, getPayUrlSafe and requestPayUrl form the
 * pay-URL side. payCallBack, behalfRequest and behalfCallBack handle notices and behalf requests.
 * PayCallBackDtoAble is the notice type for both callbacks, so one DTO must carry the fields of
 * both notice kinds.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.able.PayCallBackDtoAble;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAble {
    /**
     * getPayUrl and getPayUrlSafe share an identical signature, so the caller chooses between them
     * by name alone; playerId is a BallPlayer entity.
     */
    BaseResponse getPayUrl(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);

    BaseResponse getPayUrlSafe(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    String payCallBack(PayCallBackDtoAble p);

    /**
     * Combines the behalf record, the withdrawal log entry, the bank card and a loose key-value
     * map, whose keys the interface does not fix.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    /**
     * Returns void, so a caller cannot learn the outcome of the behalf callback from the return
     * value.
     */
    void behalfCallBack(PayCallBackDtoAble p);
}
