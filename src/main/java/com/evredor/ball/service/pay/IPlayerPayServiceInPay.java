package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.inpay.InPayCallback;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * 玩家支付请求接口(IN_Pay)
 */

public interface IPlayerPayServiceInPay {

	/**
	 * 向 in_pay 发起支付请求
	 * @param platformAccount
	 * @param paramDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast paramDto);
	/**
	 * 发起支付get接口
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

	/**
	 * 發起安全支付get接口
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

	/**
	 * in_pay 支付回调
	 * @param params
	 * @return
	 */
	public String payCallBack(InPayCallback params);

}
