package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.egy.sh.PayCallBackDtoSh;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

/**
 * SH支付
 */
public interface IPlayerPayServiceSH {

    /**
     * 存款请求
     * @param paymentManagement
     * @param payParam
     * @return
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * 存款回调
     * @param callBackDto
     * @return
     */
    String payCallBack(PayCallBackDtoSh callBackDto);

    /**
     * 代付请求
     * @param ballPayBehalf
     * @param ballLoggerWithdrawal
     * @param bankCard
     * @param ins
     * @return
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard bankCard, Map<String, Object> ins);

    /**
     * 代付回调
     * @param callBackDto
     */
    void behalfCallBack(PayCallBackDtoSh callBackDto);

}
