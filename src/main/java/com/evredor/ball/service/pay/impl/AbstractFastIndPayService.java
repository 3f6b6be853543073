/*
 * Adapts the shared Ind flow to channels that build a PayParamDtoFast: payUrl packs the player and
 * order into one, and requestPayUrl passes only its order number and amount on to postOrder.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;

/**
 * The AbstractIndPayService channels whose orders travel as PayParamDtoFast (MP, WEB, XD).
 */
public abstract class AbstractFastIndPayService extends AbstractIndPayService {

    protected AbstractFastIndPayService(int payType, String safePrefix, String name) {
        super(payType, safePrefix, name);
    }

    @Override
    protected String payUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payment) {
        // intValue cuts the amount to whole units, so a money of 99.9 is posted as 99.
        return requestPayUrl(payment, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue()))
                .username(currentUser.getUsername()).playerId(currentUser.getId()).build());
    }

    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
        return postOrder(paymentManagement, payParam.getOrderNo(), payParam.getAmount());
    }
}
