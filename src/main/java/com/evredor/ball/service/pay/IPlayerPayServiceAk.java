/*
 * Declares the Ak operations with DTOs from the egy.sun package. getPayUrl, getPayUrlSafe and
 * requestPayUrl build pay URLs. payCallBack and behalfCallBack take the distinct SunPayCallBack
 * and SunBehalfCallBack types, and behalfRequest sends behalf requests from a behalf record, a
 * withdrawal log, a bank card and a map.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAk {
    BaseResponse getPayUrl(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);
    /**
     * Same signature as getPayUrl; both return BaseResponse and take the BallPlayer entity under
     * the name playerId.
     */
    BaseResponse getPayUrlSafe(BallPlayer playerId,Double amount,String bankCode, BallPaymentManagement payment);
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz);
    String payCallBack(SunPayCallBack p);
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap);
    /**
     * Returns void; any result of processing a SunBehalfCallBack must be recorded by the
     * implementation, not returned.
     */
    void behalfCallBack(SunBehalfCallBack p);
}
