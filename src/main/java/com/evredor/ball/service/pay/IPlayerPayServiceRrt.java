package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.inpay.InPayCallback;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * Pay-only interface for Rrt. Its callback takes InPayCallback, the same type
 * IPlayerPayServiceInPay uses, and requests use PayParamDtoFast.
 */
public interface IPlayerPayServiceRrt {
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
     *  rrt发起支付请求
     * @param platformAccount
     * @return
     */
    public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoFast payParamDto);
    /**
     * rrt回调
     * @param respDto
     * @return
     */
    public String payCallBack(InPayCallback respDto);
}
