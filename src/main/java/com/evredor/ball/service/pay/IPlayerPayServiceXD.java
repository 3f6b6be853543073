package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.xd.XdPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * xd
 */
public interface IPlayerPayServiceXD {

	/**
	 * 获取支付连接
	 *
	 * @param player
	 * @param amount
	 * @param ip
	 * @param paymentManagement
	 * @return
	 */
	BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip, BallPaymentManagement paymentManagement);


	/**
	 * 去支付地址
	 * @param paymentManagement
	 * @param payParam
	 */
	String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam);

	/**
	 * Deposit callback, parsed into XdPayCallBack. Requests reuse PayParamDtoFast, and, as in the
	 * other Fast-parameter channels here, no payout methods are declared.
	 */
	String payCallBack(XdPayCallBack callBack);
}
