/*
 * Declares the same deposit and withdrawal-side operations for a third channel, but each step
 * takes one extra input. The pay-link methods take a second BallPlayer, the pay request takes an
 * AppID string, and both callbacks take a key string. Deposit and withdrawal-side callbacks use
 * separate DTOs.
 */
package com.evredor.ball.service.pay.ken;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ken.BehalfCallBackDtoSIM;
import com.evredor.ball.bean.dto.api.ken.PayCallBackDtoSIM;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceSIM {
    /**
     * 根据player获取支付地址
     * @param player
     * @param amount
     */
    BaseResponse getPayUrl(BallPlayer player, Double amount, String ip,
                           BallPaymentManagement ballPaymentManagement, BallPlayer ballPlayer);

    /**
     * Takes a second BallPlayer, exactly as getPayUrl does.
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip,
                               BallPaymentManagement management, BallPlayer ballPlayer);

    /**
     * 发起支付请求
     * @param paymentManagement
     * @param requestDto
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz requestDto, String AppID);

    /**
     * 回调更新
     * @param callBack
     */
    String payCallBack(PayCallBackDtoSIM callBack, String appKey);

    /**
     * Signature matches the LL and OT versions: no key or app id is passed here.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard ballBankCard,
                               Map<String,Object> params);

    /**
     * The key string is a separate argument, so the callback DTO alone is not enough to call this.
     */
    void behalfCallBack(BehalfCallBackDtoSIM callBack, String key);
}
