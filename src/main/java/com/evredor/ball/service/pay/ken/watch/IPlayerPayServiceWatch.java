/*
 * Declares the operations of one payment channel for players: getting a deposit pay address,
 * sending the pay request, handling the deposit callback, submitting a payout on a player's
 * behalf, and handling that payout's callback. Callers pass in entity records they have already
 * loaded, and the two callbacks receive the provider's own callback objects.
 */
package com.evredor.ball.service.pay.ken.watch;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceWatch {

	/**
	 * 用户充值获取支付地址
	 */
	public BaseResponse getPayUrl(BallPlayer player, Double paySum, String ipAddress,BallPaymentManagement paymentManagement);

	/**
	 * Takes the same arguments as getPayUrl, so any difference in behaviour lies in the
	 * implementing class.
	 */
	public BaseResponse getPayUrlSafe(BallPlayer player, Double paySum, String ipAddress,BallPaymentManagement paymentManagement);

	/**
	 * 请求支付
	 */
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz paramDto, String requestUrl);

	/**
	 * 支付回调
	 */
	public String payCallBack(SunPayCallBack sunPayCallBack);
	
	/**
	 * 代付申请
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal wit, BallBankCard bankCard, Map<String, Object> map);
	
	
	/**
	 * 代付回调
	 */
	public void behalfCallBack(SunBehalfCallBack sunBehalfCallBack);
	
}
