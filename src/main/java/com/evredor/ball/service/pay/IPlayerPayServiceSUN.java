package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * 太阳付
 */
public interface IPlayerPayServiceSUN {
	
	/**
	 * 获取支付连接
	 *
	 * @param player
	 * @param amount
	 * @param ip
	 * @param paymentManagement
	 * @return
	 */
	BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip, BallPaymentManagement paymentManagement);
	
	 /**
     * 去支付地址
     * @param paymentManagement
     * @param payParam
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam);

    /**
     * 回调
     * @param callBackDto
     * @return
     */
    String payCallBack(SunPayCallBack callBackDto);

}
