/*
 * Defines the contract for one payment provider: building deposit links in a plain and a safe
 * form, handling the deposit callback, sending a behalf payout for a withdrawal and handling its
 * callback.
 */
package com.evredor.ball.service.pay.vdn;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.vdn.tech.PayParamBackDtoTech;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceTech {
    BaseResponse getPayUrl(BallPlayer ballPlayer, Double amount, String channel, BallPaymentManagement ballPaymentManage);

    /**
     * Reuses the request DTO from the ind.tnz package and returns the provider's link as a plain
     * String.
     */
    String requestPayUrl(BallPaymentManagement paymentManage, PayParamDtoTnz pushData);

    BaseResponse getPayUrlSafe(BallPlayer ballPlayer, Double amount, String channel, BallPaymentManagement ballPaymentManage);

    String payCallBack(PayParamBackDtoTech payCallBack);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard receiving, Map<String, Object> requestBehalf);

    /**
     * Takes the same DTO type as payCallBack but returns void, so no callback string is produced
     * here.
     */
    void behalfCallBack(PayParamBackDtoTech behalfCallBack);
}
