package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.lame.BehalfCallBackDtoLame;
import com.evredor.ball.bean.dto.api.ind.lame.PayCallBackDtoLame;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Player pay interface for LAME. getPayUrl and getPayUrlSafe have identical Javadoc and
 * signatures. Pay and payout callbacks use separate types, PayCallBackDtoLame and
 * BehalfCallBackDtoLame, while requests reuse PayParamDtoTnz from the tnz package.
 */
public interface IPlayerPayServiceLAME {
	/**
	 * lame发起支付
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);
	/**
	 * lame发起支付
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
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
	public String payCallBack(PayCallBackDtoLame respDto);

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
	public void behalfCallBack(BehalfCallBackDtoLame respDto);
}
