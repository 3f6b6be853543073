package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.kaola.PayCallBackDtoKaola;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Player pay interface for Kaola with pay and payout (behalf) methods. It has no plain getPayUrl,
 * only getPayUrlSafe. The same PayCallBackDtoKaola type is the parameter of both payCallBack and
 * behalfCallBack.
 */
public interface IPlayerPayServiceKaola {
	/**
	 * 向 kaola pay 发起支付请求
	 * @param platformAccount
	 * @param payParamDto
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

	/**
	 * 發起安全支付get接口
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);
	/**
	 * kaola 支付回调
	 * @param respDto
	 * @return
	 */
	public String payCallBack(PayCallBackDtoKaola respDto);

	/**
	 * 发起代付接口
	 * @param behalf
	 * @param war
	 * @param bankCard
	 * @param reqExtendMap
	 * @return
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap);

	/**
	 * 代付回调
	 * @param respDto
	 */
	public void behalfCallBack(PayCallBackDtoKaola respDto);
}
