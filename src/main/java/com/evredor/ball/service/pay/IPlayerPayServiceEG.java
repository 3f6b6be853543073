/*
 * Declares the EG pay-side operations. requestPayUrl takes the shared PayParamDtoFast,
 * getPayUrlSafe starts from a BallPlayer and amount, and payCallBack takes an OusPayCallBack from
 * the egy.ous package and returns a String.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.egy.ous.OusPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceEG {
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoFast p);

    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment);

    String payCallBack(OusPayCallBack p);

}
