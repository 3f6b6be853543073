package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.in2.In2BehalfCallBack;
import com.evredor.ball.bean.dto.api.ind.in2.In2PayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * 玩家支付请求接口(IN2Pay)
 *
 */
public interface IPlayerPayServiceIN2 {

	/**
	 * 发起安全支付 get 接口
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @param type
	 * @return
	 */
	public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount, int type);
	/**
	 * 向 In2Pay 发起支付请求
	 * @param platformAccount
	 * @param paramDto
	 * @param type 方式
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast paramDto, int type);

	/**
	 * 支付回调通知
	 * @param respDto
	 * @return
	 */
	public String payCallBack(In2PayCallBack respDto);
	
	/**
	 * 发起支付get接口
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @param type 方式
	 * @return
	 */
	public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount, int type);

	/**
	 * 代付回调
	 * @param paramDto
	 */
	void payCallBackIn2(In2BehalfCallBack paramDto);

	/**
	 * 代付发起请求方法
	 */
	BaseResponse requestPayUrlIn2Pay(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, int type, Map<String, Object> reqExtendMap);
}
