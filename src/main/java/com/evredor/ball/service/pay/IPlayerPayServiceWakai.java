package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.idn.waka.BehalfCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * wakai
 */
public interface IPlayerPayServiceWakai {

	/**
	 * 请求支付地址
	 * @param player
	 * @param amount
	 * @param ipAddress
	 * @param api
	 * @param type
	 * @return
	 */
	BaseResponse getPayUrl(BallPlayer player, Double amount, String ipAddress, BallPaymentManagement api, int type);

	/**
	 * 取支付链接
	 * @param player
	 * @param amount
	 * @param ipAddress
	 * @param api
	 * @param type
	 * @return
	 */
	BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ipAddress, BallPaymentManagement api, int type);

	/**
	 * 请求支付地址
	 * @param paymentManagement
	 * @param payParam
	 * @param type
	 * @return
	 */
	String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam, int type);

	/**
	 * 支付回调
	 * @param callBack
	 * @return
	 */
	String payCallBack(PayCallBackDtoWaka callBack);

	/**
	 * 代付
	 * @param ballPayBehalf
	 * @param ballLoggerWithdrawal
	 * @param bankCard
	 * @param params
	 * @param type
	 * @return
	 */
	BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard bankCard, Map<String, Object> params, int type);

	/**
	 * 代付回调
	 * @param dto
	 */
	void behalfCallBack(BehalfCallBackDtoWaka dto);
}
