/*
 * Declares deposit-link, deposit-callback, behalf payout and payout-callback operations for one
 * provider, with PayParamBackDtoVN carrying both kinds of callback.
 */
package com.evredor.ball.service.pay.vdn;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.vdn.vn.PayParamBackDtoVN;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceVN {
    /**
     * getPayUrl and getPayUrlSafe share one signature, so callers choose the variant by method
     * name alone; the LQ contract describes the second as the safe way.
     */
    BaseResponse getPayUrl(BallPlayer ballPlayer, Double amount, String channel, BallPaymentManagement ballPaymentManage);

    String requestPayUrl(BallPaymentManagement paymentManage, PayParamDtoTnz pushData);

    BaseResponse getPayUrlSafe(BallPlayer ballPlayer, Double amount, String channel, BallPaymentManagement ballPaymentManage);

    String payCallBack(PayParamBackDtoVN payParamBackDtoVN);

    /**
     * Takes the withdrawal log and receiving bank card as separate arguments, plus an untyped
     * requestBehalf map.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard receiving, Map<String, Object> requestBehalf);

    void behalfCallBack(PayParamBackDtoVN payParamBackDtoVN);
}
