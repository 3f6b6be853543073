/*
 * Declares the Fine operations. requestPayUrl uses PayParamDtoTnz, and pay and behalf notices
 * arrive as two distinct DTOs, PayCallBackDtoFine and BehalfCallBackDtoFine, from the idn.fine
 * package. behalfRequest takes the withdrawal-side records. No BallPlayer-based entry is declared.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.idn.fine.BehalfCallBackDtoFine;
import com.evredor.ball.bean.dto.api.idn.fine.PayCallBackDtoFine;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceFine {
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    String payCallBack(PayCallBackDtoFine p);

    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);

    /**
     * Returns void, unlike payCallBack, which returns a String for the pay notice.
     */
    void behalfCallBack(BehalfCallBackDtoFine p);
}
