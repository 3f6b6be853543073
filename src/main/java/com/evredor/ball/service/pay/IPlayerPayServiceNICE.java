/*
 * Declares a payment contract with just two steps: a request that turns an account and a
 * PayParamDtoTnz into a String, and a callback taking PayCallBackDtoNice.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.ind.nice.PayCallBackDtoNice;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;

public interface IPlayerPayServiceNICE {
	/**
	 * 发起支付请求
	 * @param platformAccount
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

	/**
	 * 支付成功回调
	 * @param respDto
	 * @return
	 */
	public String payCallBack(PayCallBackDtoNice respDto);
}
