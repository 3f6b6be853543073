package com.evredor.ball.service.pay.ken.pink;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Contract for the PINK channel. It has the same deposit, payout and callback steps as the other
 * channel interface, but both callbacks take a PinkPayCallback. getPayUrl and requestPayUrl yield
 * the deposit address.
 */
public interface IPlayerPayServicePink {

    /**
     * 请求获取充值地址
     * @param skinPlayerIdInfo 用户信息
     * @param rechargeAmount 充值金额
     * @param orderId 订单号一单一号
     * @param pay  支付渠道信息
     * @return 返回充值地址
     */
    public BaseResponse getPayUrl(BallPlayer skinPlayerIdInfo, Double rechargeAmount, String orderId, BallPaymentManagement pay);


    /**
     * Has the same parameters as getPayUrl and also returns a BaseResponse. orderId should stay
     * one number per order here too.
     */
    public BaseResponse getPayUrlSafe(BallPlayer skinPlayerIdInfo, Double rechargeAmount, String orderId, BallPaymentManagement pay);

    /**
     * 请求充值接口
     *
     * @param pay      支付渠道信息
     * @param payParam 支付参数
     * @return 返回充值地址
     */
    public String requestPayUrl(BallPaymentManagement pay, PayParamDtoTnz payParam);

    /**
     * 支付回调service
     *
     * @param pinkPayCallback 回调参数
     * @return 返回字符串
     */
    String payCallBack(PinkPayCallback pinkPayCallback);

    /**
     * 发起提现代付
     *
     * @param payBehalf        渠道信息
     * @param loggerWithdrawal 提现日志
     * @param skinBankCard     用户卡号
     * @return 返回响应内容
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal loggerWithdrawal,
                               BallBankCard skinBankCard, Map<String, Object> params);

    /**
     * 代付回调接口
     *
     * @param pinkPayCallback 回调参数
     */
    void behalfCallBack(PinkPayCallback pinkPayCallback);

}
