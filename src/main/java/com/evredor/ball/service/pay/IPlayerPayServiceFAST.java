/*
 * Declares the FAST pay-side operations. requestPayUrl takes PayParamDtoFast plus a free-form
 * extra String, and getPayUrlSafe returns BaseResponse.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayCallBackDtoFast;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceFAST {
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoFast payParamDtoTnz, String extra);


    /**
     * Takes an int payChannel alongside the callback DTO, so the caller must supply the channel;
     * the DTO does not provide it.
     */
    String payCallBack(PayCallBackDtoFast p, int payChannel);

    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);
}
