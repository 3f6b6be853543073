package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.ovs.PayCallBackDtoOvs;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Pay-only interface for OVS, offering just the safe pay URL entry, requests built from
 * PayParamDtoTnz, and PayCallBackDtoOvs notices.
 */
public interface IPlayerPayServiceOVS {

	/**
	 * 发起安全支付 get 接口
	 * @param player
	 * @param payPrice
	 * @param bankCode
	 * @param platAccount
	 * @return
	 */
	public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

	/**
	 * 发起支付请求
	 * @param platformAccount
	 * @return
	 */
	public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);

	/**
	 * 支付回调
	 * @param respDto
	 * @return
	 */
	public String payCallBack(PayCallBackDtoOvs respDto);
}
