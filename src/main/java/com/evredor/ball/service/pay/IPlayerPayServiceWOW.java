package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.cha.PayNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayRequestDtoCHA;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * wow pay
 */
public interface IPlayerPayServiceWOW {

	/**
	 * 获取支付连接
	 */
	BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ipAddress, BallPaymentManagement api);

	/**
	 * 去支付地址
	 */
	String requestPayUrl(BallPaymentManagement paymentManagement, PayRequestDtoCHA payParam);

	/**
	 * 支付回调
	 */
	BaseResponse payCallBack(PayNoticeDtoCHA callBack);
}
