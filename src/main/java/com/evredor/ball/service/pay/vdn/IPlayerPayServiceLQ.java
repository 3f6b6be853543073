package com.evredor.ball.service.pay.vdn;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.vdn.lq.BehalfCallBackDtoLQ;
import com.evredor.ball.bean.dto.api.vdn.lq.PayCallBackDtoLQ;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * @描述 LQ接口
 * 支付,代付
 */
public interface IPlayerPayServiceLQ {


    /**
     * 获取支付链接
     *
     * @param ballPlayer        玩家
     * @param amount            支付金额
     * @param channel           支付渠道
     * @param ballPaymentManage 三方信息
     * @return 公共返回参数
     */

    BaseResponse getPayUrl(BallPlayer ballPlayer, Double amount,
                           String channel, BallPaymentManagement ballPaymentManage);

    /**
     * 提交请求到三方接口
     *
     * @param paymentManage 三方信息
     * @param pushData      请求参数
     * @return 返回支付链接
     */
    String requestPayUrl(BallPaymentManagement paymentManage, PayParamDtoTnz pushData);

    /**
     * 获取支付链接(安全方式)
     *
     * @param ballPlayer 玩家信息
     * @param amount     存款金额
     * @return 返回体
     */
    BaseResponse getPayUrlSafe(BallPlayer ballPlayer, Double amount,
                               String channel, BallPaymentManagement ballPaymentManage);

    /**
     * 三方充值回调
     *
     * @param payCallBackDtoLQ 回调内容
     * @return 回调字符串
     */
    String payCallBack(PayCallBackDtoLQ payCallBackDtoLQ);

    /**
     * 代付
     *
     * @param ballPayBehalf 代付内容
     * @param withdrawal    提款
     * @param receiving     收款方
     * @return 请求结果
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
                               BallBankCard receiving, Map<String, Object> requestBehalf);

    /**
     * 代付回调
     *
     * @param behalfCallBackDtoLQ 回调内容
     */
    void behalfCallBack(BehalfCallBackDtoLQ behalfCallBackDtoLQ);
}
