package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.wowi.PayCallBackDtoWowi;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * wowi
 */
public interface IPlayerPayServiceWowi {

	/**
	 * 取支付链接
	 * @param player
	 * @param amount
	 * @param pay
	 * @param api
	 * @return
	 */
	BaseResponse getPayUrlAllWowSafe(BallPlayer player, Double amount, String pay, BallPaymentManagement api);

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
	 * @param payType 支付方式类型
	 * @return
	 */
	String payCallBack(PayCallBackDtoWowi callBack,String payType);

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
	 * @param payType 支付方式类型
	 */
	void behalfCallBack(PayCallBackDtoWowi dto,String payType);
}
