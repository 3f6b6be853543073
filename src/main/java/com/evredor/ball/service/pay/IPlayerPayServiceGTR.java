/*
 * Declares the GTR pay-side operations: requestPayUrl on the shared PayParamDtoTnz, getPayUrlSafe
 * returning BaseResponse, and payCallBack taking a PayCallBackDtoGtr from the egy.gtr package and
 * returning a String.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.gtr.PayCallBackDtoGtr;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceGTR {
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);

    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String payCallBack(PayCallBackDtoGtr p);


}
