package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayCallBackDtoTnz;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * tnz
 */
public interface IPlayerPayServiceTNZ {


	/**
	 * 请求支付地址
	 * @param paymentManagement
	 * @param payParam
	 * @return
	 */
	String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

	/**
	 * 支付回调
	 * @param callBack
	 * @return
	 */
	String payCallBack(PayCallBackDtoTnz callBack);

	/**
	 * 取支付链接
	 * @param player
	 * @param amount
	 * @param ipAddress
	 * @param api
	 * @return
	 */
	BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ipAddress, BallPaymentManagement api);

}
