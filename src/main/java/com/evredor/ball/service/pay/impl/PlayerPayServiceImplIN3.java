/*
 * Supplies the IN3 channel's part of the shared recharge flow that AbstractIndPayService drives.
 * It builds the order request from the order number and a whole-unit amount and posts it through
 * the inherited postOrder. It then reads the payment link from the answer's data map, and passes
 * incoming notices to the inherited handleNotice.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.in3.PayCallBackDto3Data;
import com.evredor.ball.bean.dto.api.ind.in3.PayNoticeDto3;
import com.evredor.ball.bean.dto.api.ind.in3.PayRequestDto3;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.pay.IPlayerPayService3;
import com.evredor.ball.utils.JsonUtil;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * IN3 充值 (pay type 5, safe-box orders prefixed SANI); the flow is AbstractIndPayService's.
 */
@Service
public class PlayerPayServiceImplIN3 extends AbstractIndPayService implements IPlayerPayService3 {

    public PlayerPayServiceImplIN3() {
        super(5, "SANI", "IN3");
    }

    @Override
    protected String payUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payment) {
        // The amount is cut to its integer part before sending, so 100.75 goes out as "100", and
        // the order number doubles as the request's orderNo.
        return requestPayUrl(payment, PayRequestDto3.builder().orderNo(orderId).orderAmount(String.valueOf(money.intValue())).build());
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayRequestDto3 payParam) {
        // Only the order number and amount string reach postOrder, so any other field set on
        // payParam is not sent.
        return postOrder(paymentManagement, payParam.getOrderNo(), payParam.getOrderAmount());
    }

    /**
     * The answer's data is read as PayCallBackDto3Data.
     */
    @Override
    protected String payUrlOf(Map data) throws Exception {
        // Serialising the untyped map back to JSON and parsing it again is how the generic map
        // becomes a typed object, so field names must match the DTO's JSON mapping.
        PayCallBackDto3Data payData = JsonUtil.fromJson(JsonUtil.toJson(data), PayCallBackDto3Data.class);
        // A missing link becomes an empty string rather than null.
        return payData.getPayUrl() == null ? "" : payData.getPayUrl();
    }

    @Override
    public BaseResponse payCallBack(PayNoticeDto3 payNotice) {
        handleNotice(payNotice);
        // SUCCESS is answered whatever handleNotice decided, unless it throws.
        return BaseResponse.SUCCESS;
    }
}
