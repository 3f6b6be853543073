/*
 * Declares three operations on a BallPaymentManagement record: requestPayUrl returns a raw String
 * built from a PayRequestDto3, while getPayUrlSafe and payCallBack, which takes a PayNoticeDto3,
 * both answer with BaseResponse.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.in3.PayNoticeDto3;
import com.evredor.ball.bean.dto.api.ind.in3.PayRequestDto3;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayService3 {
    String requestPayUrl(BallPaymentManagement payment, PayRequestDto3 requestDto3);
    BaseResponse payCallBack(PayNoticeDto3 p);
    /**
     * The parameter named playerId is typed BallPlayer, so callers pass the whole player entity
     * rather than an identifier.
     */
    BaseResponse getPayUrlSafe(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);
}
