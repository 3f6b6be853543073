package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.huijin.BehalfCallBackDtoHuijin;
import com.evredor.ball.bean.dto.api.pak.huijin.PayCallBackDtoHuijin;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * 玩家支付请求接口(Huijin)
 * 
 */
public interface IPlayerPayServiceHuijin {

	/**
	 * 发起支付get接口
	 * @param player
	 * @param payPrice
	 * @param payChannelCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String payChannelCode, BallPaymentManagement platAccount);
	/**
	 * 向 Huijin 发起支付请求
	 * @param platformAccount
	 * @param payParamDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

	/**
	 * 支付回调通知
	 * @param respDto
	 */
	public String payCallBack(PayCallBackDtoHuijin respDto);
	
	/**
	 * 代付请求
	 * @param behalf
	 * @param war
	 * @param bankCard
	 * @param reqExtendMap
	 * @return
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap);
	
	/**
	 * 代付请求回调
	 * @param respDto
	 */
	public void behalfCallBack(BehalfCallBackDtoHuijin respDto);

}
