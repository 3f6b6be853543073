package com.evredor.ball.service.pay.ken.fast;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * fast plus
 */
public interface IPlayerPayServiceFAST2 {
    /**
     * 充值
     * @param player
     * @param playerMoney
     * @param payChannel
     * @param channel
     * @return
     */
    BaseResponse getPayUrl(BallPlayer player, Double playerMoney, String payChannel, BallPaymentManagement channel);

    /**
     * 充值
     * @param player
     * @param playerMoney
     * @param payChannel
     * @param channel
     * @return
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double playerMoney, String payChannel, BallPaymentManagement channel);

    /**
     * 调用 支付接口 并返回支付连接
     * @param payParamDto
     * @param channel
     * @return
     */
    String requestPayUrl(BallPaymentManagement channel, PayParamDtoTnz payParamDto);

    /**
     * 充值回调
     @param payCallBack
     @return
     */
    String payCallBack(PayCallBackFast2 payCallBack);

    /**
     * 后台请求代付
     * @param payBehalf 代付信息 提款单号 代付单号 等
     * @param logger    提款信息 充值账号 金额 等
     * @param bankCard  充值银行卡
     * @param map        自定义参数 一般用于 查询状态
     * @return
     */
    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal logger, BallBankCard bankCard, Map<String, Object> map);
    /**
     * 提现 回调
     * @param param
     */
    void behalfCallBack(PayCallBackFast2 param);
}
