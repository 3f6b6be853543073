package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.idn.hai.PayCallBackDtoHai;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * 玩家支付请求接口(Hai)
 * 
 */
public interface IPlayerPayServiceHai {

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
	 * 向 Hai 发起支付请求
	 * @param platformAccount
	 * @param payParamDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);
	
	/**
	 * 支付回调通知  
	 * @param callBackDto
	 */
	public String payCallBack(PayCallBackDtoHai callBackDto);
	
	/**
	 * 代付请求
	 * @param behalf
	 * @param war
	 * @return
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap);
	
	/**
	 * 代付请求回调
	 * @param callBackDto
	 */
	public void behalfCallBack(PayCallBackDtoHai callBackDto);

}
