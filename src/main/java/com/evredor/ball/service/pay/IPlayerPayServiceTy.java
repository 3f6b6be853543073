package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.ty.PayCallBackDtoTy;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Ty支付
 */
public interface IPlayerPayServiceTy {

	/**
	 * 请求支付地址
	 * @param player
	 * @param amount
	 * @param ipAddress
	 * @param api
	 * @return
	 */
	BaseResponse getPayUrl(BallPlayer player, Double amount, String ipAddress, BallPaymentManagement api);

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
	String payCallBack(PayCallBackDtoTy callBack);

	/**
	 * 代付
	 * @param ballPayBehalf
	 * @param ballLoggerWithdrawal
	 * @param bankCard
	 * @param params
	 * @return
	 */
	BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard bankCard, Map<String, Object> params);

	/**
	 * 代付回调
	 * @param dto
	 */
	void behalfCallBack(PayCallBackDtoTy dto);
}
