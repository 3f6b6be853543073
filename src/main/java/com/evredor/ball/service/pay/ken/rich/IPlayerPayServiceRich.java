/*
 * Declares the operations a payment channel implementation provides: producing a deposit response
 * for a player, an amount and a recharge id under a payment configuration, requesting a pay URL
 * from prepared parameters, handling deposit callbacks, and submitting and handling callbacks for
 * requests tied to a withdrawal log and bank card.
 */
package com.evredor.ball.service.pay.ken.rich;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceRich {
    BaseResponse getPayUrl(BallPlayer player, Double amount, String rechargeId, BallPaymentManagement paymentManagement);

    /**
     * Takes the same four arguments as getPayUrl, so callers can switch between the two without
     * changing what they pass.
     */
    BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String rechargeId, BallPaymentManagement paymentManagement);

    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * Returns a String to the caller, whereas behalfCallBack takes the same callback type and
     * returns nothing.
     */
    String payCallBack(RichPayCallback callback);

    BaseResponse behalfRequest(BallPayBehalf payBehalf, BallLoggerWithdrawal loggerWithdrawal, BallBankCard bankCard, Map<String, Object> params);

    void behalfCallBack(RichPayCallback callback);
}
