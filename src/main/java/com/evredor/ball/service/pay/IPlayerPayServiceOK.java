package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.ok.OkPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Pay-only interface for OK, with a safe pay URL entry, requests built from PayParamDtoFast and
 * OkPayCallBack notices. It declares no behalf methods.
 */
public interface IPlayerPayServiceOK {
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
	 * 向 OK 发起支付请求
	 * @param platformAccount
	 * @param paramDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast paramDto);

	/**
	 * 支付回调
	 * @param okPayCallBack
	 * @return
	 */
	public String payCallBack(OkPayCallBack okPayCallBack);
}
