package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.jy.BehalfCallBackDtoJY;
import com.evredor.ball.bean.dto.api.egy.jy.PayCallBackDtoJY;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * 玩家请求支付接口类(JY)
 *
 */
public interface IPlayerPayServiceJY {
    /**
     * 發起支付get接口
     * @param player
     * @param payPrice
     * @param bankCode
     * @param platAccount
     * @param page
     * @return
     */
    public BaseResponse getPayUrl(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount, String page);

    /**
     * 发起支付请求
     * @param platformAccount
     * @return
     */
    public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto, String page);

    /**
     * 发起安全支付 get 接口
     * @param player
     * @param payPrice
     * @param bankCode
     * @param platAccount
     * @return
     */
    public BaseResponse getPayUrlSafe(BallPlayer player, Double payPrice, String bankCode, BallPaymentManagement platAccount, String page);

    /**
     * 支付回调
     * @param respDto
     * @return
     */
    public String payCallBack(PayCallBackDtoJY respDto);
	/**
	 * 代付发起请求方法
	 * @param behalf
	 * @param war
	 * @param bankCard
	 * @param reqExtendMap
	 * @return
	 */
	public BaseResponse behalfRequest(BallPayBehalf behalf, BallLoggerWithdrawal war, BallBankCard bankCard, Map<String, Object> reqExtendMap,String page);

	/**
	 * 代付回调
	 */
	public void behalfCallBack(BehalfCallBackDtoJY respDto);
}
