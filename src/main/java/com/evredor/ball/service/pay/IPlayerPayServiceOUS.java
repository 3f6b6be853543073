package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.egy.ous.OusPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Pay-only interface for OUS. Requests use PayParamDtoFast, and the callback takes OusPayCallBack
 * from the egy package and returns a String.
 */
public interface IPlayerPayServiceOUS {
    /**
     * 向 下游 服务商 发起支付请求
     * @param platformAccount
     * @param paramDto
     * @return
     */
    public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast paramDto);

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
     * 支付成功回调
     * @param params
     * @return
     */
    public String payCallBack(OusPayCallBack params);
}
