/*
 * Declares the META payment contract. requestPayUrl turns a platform account and a PayParamDtoTnz
 * into a String, payCallBack takes a PayCallBackDtoMeta and returns a String, and getPayUrlSafe
 * builds a BaseResponse for a player and amount.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.meta.PayCallBackDtoMeta;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceMETA {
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
    public String payCallBack(PayCallBackDtoMeta respDto);

    /**
     * The parameters sit in the same order as the sibling getPayUrlSafe methods (player, amount,
     * channel code, account), here named price, type and account.
     */
    public BaseResponse getPayUrlSafe(BallPlayer player, Double price, String type, BallPaymentManagement account);
}
