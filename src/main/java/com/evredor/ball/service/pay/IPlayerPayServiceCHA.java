/*
 * Declares the CHA pay-side operations: requestPayUrl from PayRequestDtoCHA, payCallBack on
 * PayNoticeDtoCHA returning BaseResponse, and getPayUrlSafe starting from a BallPlayer and amount.
 * No behalf methods are declared.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.cha.PayNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayRequestDtoCHA;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceCHA {
    String requestPayUrl(BallPaymentManagement payment, PayRequestDtoCHA requestDtoCHA);

    BaseResponse payCallBack(PayNoticeDtoCHA p);

    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

}
