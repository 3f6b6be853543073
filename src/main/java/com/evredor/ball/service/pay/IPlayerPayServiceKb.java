package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.kb.PayCallBackDtoKb;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Player pay interface for Kb with pay, payout and their callbacks. PayCallBackDtoKb is the
 * parameter of both payCallBack and behalfCallBack.
 */
public interface IPlayerPayServiceKb {
    /**
     * 發起支付get接口
     * @param player
     * @param payPrice
     * @param bankCode
     * @param platAccount
     * @return
     */
    public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

    /**
     * Safe variant of getPayUrl with identical arguments, so the caller picks the flow only by
     * which method it calls.
     */
    public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

    /**
     * 发起支付请求
     * @param platformAccount
     * @return
     */
    public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

    /**
     * 支付回调
     * @param respDto
     * @return
     */
    public String payCallBack(PayCallBackDtoKb respDto);

    /**
     * 代付发起请求方法
     * @param behalf
     * @param war
     * @param bankCard
     * @param reqExtendMap
     * @return
     */
    public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap);

    /**
     * 代付回调
     */
    public void behalfCallBack(PayCallBackDtoKb respDto);
}
