/*
 * Declares the CQ pay-side operations. getPayUrlSafe returns BaseResponse, requestPayUrl takes the
 * shared PayParamDtoFast and returns a String, and payCallBack takes a CqPayCallBack, also
 * returning a String.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.cq.CqPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceCQ {
    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String requestPayUrl(BallPaymentManagement payment, PayParamDtoFast p);

    String payCallBack(CqPayCallBack p);
}
