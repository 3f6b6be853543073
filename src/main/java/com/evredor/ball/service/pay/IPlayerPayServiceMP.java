package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.mp.MpPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Pay-only interface for MP with no plain getPayUrl. Requests use PayParamDtoFast, and notices
 * arrive as MpPayCallBack.
 */
public interface IPlayerPayServiceMP {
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
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast paramDto);

	/**
	 * 支付回调
	 * @param respDto
	 * @return
	 */
	public String payCallBack(MpPayCallBack respDto);
}
