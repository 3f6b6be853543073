/*
 * Declares the Dp operations. getPayUrl and getPayUrlSafe have identical signatures, and
 * requestPayUrl uses PayParamDtoTnz. PayCallBackDtoDp from the egy.dp package feeds both
 * payCallBack and behalfCallBack, and behalfRequest takes the withdrawal-side records plus a loose
 * map.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.dp.PayCallBackDtoDp;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceDp {

    BaseResponse getPayUrl(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    String payCallBack(PayCallBackDtoDp p);

    /**
     * Takes the behalf record, withdrawal log entry, bank card and an open key-value map whose
     * keys are not fixed here.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    /**
     * Returns void for the same DTO type that payCallBack answers with a String.
     */
    void behalfCallBack(PayCallBackDtoDp p);

    BaseResponse getPayUrlSafe(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);
}
