package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.ptm.PtmPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Pay-only interface for PTM, with a safe pay URL entry, requests built from PayParamDtoFast and
 * PtmPayCallBack notices. It has no plain getPayUrl.
 */
public interface IPlayerPayServicePTM {
	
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
	 * @param payParamDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast payParamDto);

	/**
	 * 支付成功回调
	 * @param callbackDto
	 * @return
	 */
	public String payCallBack(PtmPayCallBack callbackDto);
	
}
