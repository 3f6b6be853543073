/*
 * Declares the GR pay-side operations: getPayUrlSafe from a BallPlayer and amount, requestPayUrl
 * on the shared PayParamDtoFast, and payCallBack taking a GrPayCallback with a String result.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.gr.GrPayCallback;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceGR {
    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoFast payParamDtoTnz);

    String payCallBack(GrPayCallback p);
}
