package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Player pay interface for One with no getPayUrl entry. PayCallBackDtoOne serves both payCallBack
 * and behalfCallBack, and only behalfRequest takes an int type.
 */
public interface IPlayerPayServiceOne {
	/**
	 * one发起支付
	 * @param platformAccount
	 * @param payParamDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

	/**
	 * 支付回调
	 * @param respDto
	 * @return
	 */
	public String payCallBack(PayCallBackDtoOne respDto);

	/**
	 * 代付发起请求方法
	 * @param behalf
	 * @param war
	 * @param bankCard
	 * @param reqExtendMap
	 * @return
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap, int type);

	/**
	 * 代付回调
	 */
	public void behalfCallBack(PayCallBackDtoOne respDto);
}
