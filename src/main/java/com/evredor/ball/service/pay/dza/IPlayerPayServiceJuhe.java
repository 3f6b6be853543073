/*
 * Declares the contract for one payment channel: building a deposit payment URL for a player and
 * an amount, sending prepared parameters to the channel, handling its deposit callback, and
 * requesting and receiving callbacks for payouts of withdrawal records to a bank card. Channel
 * settings come in as a BallPaymentManagement record for deposits or as a map for payouts.
 */
package com.evredor.ball.service.pay.dza;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.dza.juhe.BehalfCallBackDtoJuhe;
import com.evredor.ball.bean.dto.api.egy.ous.OusPayCallBack;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * getPayUrl and getPayUrlSafe share one signature, so any difference between them lies only in the
 * implementation; the callbacks take DTO types from other channel packages.
 */
public interface IPlayerPayServiceJuhe {

    /**
     * 获取聚合支付URL
     */
    BaseResponse getPayUrl(BallPlayer player, Double account, String channelName, BallPaymentManagement paymentManagement);

    /**
     * 获取聚合支付URL
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double account, String channelName, BallPaymentManagement paymentManagement);

    /**
     * 请求聚合支付URL
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * 聚合支付回调
     *
     * @param payParam 请求参数
     * @return 操作结果
     */
    String payCallBack(OusPayCallBack payParam);

    /**
     * 聚合代付请求
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal loggerWithdrawal, BallBankCard bankCard, Map<String, Object> resultMap);

    /**
     * 聚合代付回调
     */
    void behalfCallBack(BehalfCallBackDtoJuhe behalfCallBackDtoJuhe);
}
