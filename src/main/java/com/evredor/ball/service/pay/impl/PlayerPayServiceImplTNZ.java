/*
 * Connects the TNZ channel to the shared deposit flow. The inherited flow asks payUrl for a link;
 * payUrl builds TNZ's parameters, and requestPayUrl passes their order number and amount to the
 * inherited postOrder. payCallBack gives each notice to handleNotice before acknowledging it.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayCallBackDtoTnz;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.service.pay.IPlayerPayServiceTNZ;

import org.springframework.stereotype.Service;

/**
 * TNZ 充值 (pay type 8, safe-box orders prefixed SANZ); the flow is AbstractIndPayService's.
 */
@Service
public class PlayerPayServiceImplTNZ extends AbstractIndPayService implements IPlayerPayServiceTNZ {

    public PlayerPayServiceImplTNZ() {
        super(8, "SANZ", "TNZ");
    }

    /**
     * intValue sends the amount as a whole number, so 150.75 becomes "150". The player is named by
     * username, not by user id.
     */
    @Override
    protected String payUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payment) {
        return requestPayUrl(payment, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue()))
                .username(currentUser.getUsername()).build());
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        return postOrder(paymentManagement, payParam.getOrderNo(), payParam.getAmount());
    }

    @Override
    public String payCallBack(PayCallBackDtoTnz payNotice) {
        handleNotice(payNotice);
        return "success";
    }
}
