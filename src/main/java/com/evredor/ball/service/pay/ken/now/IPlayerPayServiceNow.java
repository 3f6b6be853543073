package com.evredor.ball.service.pay.ken.now;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * Contract for one payment channel. getPayUrl and requestPayUrl produce a deposit address, and
 * payCallBack handles the deposit notification. behalfRequest starts a withdrawal payout, and
 * behalfCallBack handles that payout's notification.
 */
public interface IPlayerPayServiceNow {
    /**
     * 请求获取充值地址
     * @param skinPlayerIdInfo 用户信息
     * @param rechargeAmount 充值金额
     * @param orderId 订单号一单一号
     * @param pay  支付渠道信息
     * @return 返回充值地址
     */
    public BaseResponse getPayUrl(BallPlayer skinPlayerIdInfo, Double rechargeAmount,String orderId, BallPaymentManagement pay);


    /**
     * Takes the same arguments as getPayUrl and also answers with a BaseResponse. orderId should
     * likewise be one number per order.
     */
    public BaseResponse getPayUrlSafe(BallPlayer skinPlayerIdInfo, Double rechargeAmount,String orderId, BallPaymentManagement pay);
    /**
     * 请求充值接口
     * @param pay 支付渠道信息
     * @param payParam 支付参数
     * @return 返回充值地址
     */
    public String requestPayUrl(BallPaymentManagement pay, PayParamDtoTnz payParam);
    /**
     * 支付回调service
     * @param nowPayCallback 返回的参数
     * @return  返回字符串
     * */
    String payCallBack(NowPayCallback nowPayCallback);
    /**
     * 发起提现代付
     * @param payBehalf 渠道信息
     * @param loggerWithdrawal 提现日志
     * @param skinBankCard 用户卡号
     * @return 返回响应内容
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal loggerWithdrawal,
                               BallBankCard skinBankCard, Map<String, Object> params);
    /**
     * 代付回调接口
     * @param nowPayCallback 回调参数
     * */
    void behalfCallBack(NowPayCallback nowPayCallback);
}
