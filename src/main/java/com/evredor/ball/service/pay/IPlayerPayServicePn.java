package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.idn.pn.BehalfCallBackDtoPn;
import com.evredor.ball.bean.dto.api.idn.pn.PayCallBackDtoPn;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Player pay interface for Pn with pay and payout. It has getPayUrl but no getPayUrlSafe. Pay and
 * payout callbacks use separate types, PayCallBackDtoPn and BehalfCallBackDtoPn.
 */
public interface IPlayerPayServicePn {

    /**
     * 發起支付get接口
     * @param player
     * @param payPrice
     * @param bankCode
     * @param platAccount
     * @return
     */
    public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount);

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
    public String payCallBack(PayCallBackDtoPn respDto);
	/**
	 * 代付发起支付
	 * @param behalf
	 * @param war
	 * @param bankCard
	 * @param reqExtendMap
	 * @return
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap);

	/**
	 * 代付回调
	 */
	public void behalfCallBack(BehalfCallBackDtoPn respDto);
}
