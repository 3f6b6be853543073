/*
 * Declares an OW deposit and payout contract. Both deposit entry points, the payment request and
 * the payout request take an extra int type argument, while the deposit callback and the payout
 * callback take their own DTO types without it.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.ow.BehalfCallBackDtoOW;
import com.evredor.ball.bean.dto.api.egy.ow.PayCallBackDtoOW;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * None of these methods has a default body, so an implementation must supply both deposit entry
 * points and both callback handlers.
 */
public interface IPlayerPayServiceOW {
    /**
     * 發起支付get接口
     * @param player
     * @param payPrice
     * @param bankCode
     * @param platAccount
     * @param type 方式
     * @return
     */
    public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount, int type);

    /**
     * 发起支付请求
     * @return
     */
    public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto, int type);
    /**
     * 支付回调
     * @param respDto
     * @return
     */
    public String payCallBack(PayCallBackDtoOW respDto);
    /**
     * 代付发起请求方法
     * @param behalf
     * @param war
     * @param bankCard
     * @param reqExtendMap
     * @return
     */
    public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap, int type);

    /**
     * 代付回调
     */
    public void behalfCallBack(BehalfCallBackDtoOW respDto);

    /**
     * It has exactly the same parameter list as getPayUrl, so either entry point can be called
     * with the same arguments, including the int type.
     */
    public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount, int type);
}
