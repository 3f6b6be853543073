/*
 * Declares the ATP operations. getPayUrlSafe answers with BaseResponse, while requestPayUrl and
 * payCallBack return plain Strings. The request side reuses the shared PayParamDtoTnz, and the
 * callback side uses AtpPayCallBackDto.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.atp.AtpPayCallBackDto;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import javax.servlet.http.HttpServletRequest;

public interface IPlayerPayServiceATP {
    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);
    /**
     * Unlike most requestPayUrl variants in this package, this one also receives the BallPlayer
     * alongside the payment record and parameters.
     */
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParam,BallPlayer ballPlayer);
    /**
     * Takes the servlet request as well as the parsed DTO, so an implementation has access to
     * request data beyond the DTO's fields.
     */
    String payCallBack(AtpPayCallBackDto p, HttpServletRequest request);

}
