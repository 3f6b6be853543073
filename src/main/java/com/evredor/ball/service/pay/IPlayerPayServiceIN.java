package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.in.PayNoticeDtoIN;
import com.evredor.ball.bean.dto.api.ind.in.PayRequestDtoIN;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * 玩家支付请求接口(IN)
 * 
 */
public interface IPlayerPayServiceIN {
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
	 * 发起安全支付 get 接口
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
	 * @param paramDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount,  PayRequestDtoIN paramDto);
	
	/**
	 * 支付回调通知
	 * @param respDto
	 * @return
	 */
	public BaseResponse payCallBack(PayNoticeDtoIN respDto);

}
