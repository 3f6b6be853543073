/*
 * Declares the At operations. requestPayUrl uses the shared PayParamDtoTnz, and PayCallBackDtoAt
 * from the pak.at package is the input to both payCallBack and behalfCallBack. No BallPlayer-based
 * entry is declared.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.at.PayCallBackDtoAt;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAt {
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    String payCallBack(PayCallBackDtoAt p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    /**
     * Takes the same PayCallBackDtoAt type as payCallBack but returns void.
     */
    void behalfCallBack(PayCallBackDtoAt p);
}
