package com.evredor.ball.service.pay.dza;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.dza.wd.PayCallBackDtoWD;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Collection and payout contract for the Wd channel. Unlike the Juhe and Xinfa services, its URL
 * and payout requests take an extra int sendType. Both collection and payout callbacks receive the
 * same PayCallBackDtoWD type, so a change to that DTO affects both flows at once.
 */
public interface IPlayerPayServiceWd {
    /**
     * 获取代收URl
     *
     * @param player            player
     * @param account           account
     * @param channelName       channelName
     * @param paymentManagement paymentManagement
     * @param sendType          sendType
     * @return BaseResponse
     */
    BaseResponse getPayUrl(BallPlayer player, Double account, String channelName, BallPaymentManagement paymentManagement, int sendType);

    /**
     * 获取代收URl
     *
     * @param player            player
     * @param account           account
     * @param channelName       channelName
     * @param paymentManagement paymentManagement
     * @param sendType          sendType
     * @return BaseResponse
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double account, String channelName, BallPaymentManagement paymentManagement, int sendType);

    /**
     * 代收请求
     *
     * @param paymentManagement paymentManagement
     * @param payParam          payParam
     * @return String
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * 代收回调
     *
     * @param payCallBackDto payCallBackDto
     * @return String
     */
    String payCallBack(PayCallBackDtoWD payCallBackDto);

    /**
     * 代付请求
     *
     * @param payBehalf          payBehalf
     * @param loggerWithdrawal   loggerWithdrawal
     * @param bankCard           bankCard
     * @param payChannelProperty payChannelProperty
     * @return BaseResponse
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal loggerWithdrawal, BallBankCard bankCard, Map<String, Object> payChannelProperty, int sendType);

    /**
     * 代付回调
     *
     * @param payCallBackDto payCallBackDto
     */
    void behalfCallBack(PayCallBackDtoWD payCallBackDto);

}
