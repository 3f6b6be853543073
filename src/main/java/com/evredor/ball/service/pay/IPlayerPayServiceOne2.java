package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Shares PayCallBackDtoOne with IPlayerPayServiceOne, but here both callbacks also take an int
 * type, where in IPlayerPayServiceOne neither does.
 */
public interface IPlayerPayServiceOne2 {
	/**
	 * 发起支付
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

	/**
	 * Takes no type, though both callbacks and behalfRequest do.
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

	/**
	 * Same arguments as getPayUrl.
	 */
	public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);
	/**
	 * 支付回调
	 * @param respDto
	 * @param type
	 * @return
	 */
	public String payCallBack(PayCallBackDtoOne respDto, int type);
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
	public void behalfCallBack(PayCallBackDtoOne respDto, int type);
}
