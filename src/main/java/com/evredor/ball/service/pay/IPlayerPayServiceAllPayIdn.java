/*
 * Declares the same four request, callback and behalf methods as IPlayerPayServiceAllPay, with the
 * same CHA DTO types. It omits both BallPlayer-based pay-URL entries, so callers must already hold
 * a PayRequestDtoCHA to start a payment.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.ind.behalfcha.PayBehalfNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayRequestDtoCHA;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAllPayIdn {
    String requestPayUrl(BallPaymentManagement payment, PayRequestDtoCHA requestDtoCHA);

    /**
     * Returns BaseResponse, matching the AllPay and CHA variants that take the same
     * PayNoticeDtoCHA.
     */
    BaseResponse payCallBack(PayNoticeDtoCHA p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    void behalfCallBack(PayBehalfNoticeDtoCHA p);
}
