/*
 * Declares the same operations as the LL service for another channel: a deposit pay link for a
 * player, amount and IP, the outgoing pay request, and its callback, plus a request built from a
 * withdrawal log entry and a bank card. Unlike the LL contract, the deposit callback takes
 * PayCallBackDtoOT and the withdrawal-side callback takes a separate BehalfCallBackDtoOT.
 */
package com.evredor.ball.service.pay.ken;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ken.ot.BehalfCallBackDtoOT;
import com.evredor.ball.bean.dto.api.ken.ot.PayCallBackDtoOT;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceOT {
    /**
     * 根据player获取支付地址
     * @param player
     * @param amount
     */
    BaseResponse getPayUrl(BallPlayer player, Double amount, String ip,
                           BallPaymentManagement ballPaymentManagement);

    /**
     * Same parameter list as getPayUrl, returning a BaseResponse.
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip, BallPaymentManagement management);

    /**
     * 发起支付请求
     * @param paymentManagement
     * @param requestDto
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz requestDto);

    /**
     * 回调更新
     * @param callBack
     */
    String payCallBack(PayCallBackDtoOT callBack);

    /**
     * The params map carries extra request fields alongside the three stored records.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard ballBankCard,
                               Map<String,Object> params);

    /**
     * Returns void, so callers get no status back from handling this callback.
     */
    void behalfCallBack(BehalfCallBackDtoOT callBack);
}
