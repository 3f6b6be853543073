/*
 * Connects the XD channel to the shared deposit flow and acknowledges its callbacks after
 * handleNotice. onIndSuccess is static and takes every service it needs as an argument, so other
 * channels' callbacks, such as TN and YU, call it directly without holding this bean.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.ind.xd.XdPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.pay.IPlayerPayServiceXD;
import com.evredor.ball.ws.WebSocketManager;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * XD 充值 (pay type 12, safe-box orders prefixed SADX); the flow is AbstractIndPayService's. Also
 * holds onIndSuccess, the common end of the channels' deposit callbacks.
 */
@Service
public class PlayerPayServiceImplXD extends AbstractFastIndPayService implements IPlayerPayServiceXD {

    public PlayerPayServiceImplXD() {
        super(12, "SADX", "XD");
    }

    /**
     * Books a paid deposit after its callback set the order to status 2 (editRes: whether that edit
     * went through). money, the paid amount in money units, at the channel's rate (1 when none) is
     * credited through the ledger's editRe, which moves the order to status 3, adds the balance
     * change and applies the deposit policies; editRe itself refuses an order credited before.
     * systemConfigService and webSocketManager come with the callers' common call; the credit uses
     * neither.
     */
    public static void onIndSuccess(BallLoggerRecharge payOrder, BallPaymentManagement paymentManagement, Double money,
                                    BallLoggerRecharge edit, boolean editRes, IBallSystemConfigService systemConfigService,
                                    IBallLoggerRechargeService loggerRechargeService, WebSocketManager webSocketManager,
                                    Logger apiLog) {
        // A failed status edit stops here, so an order whose status 2 was not stored is never
        // credited.
        if (!editRes) {
            apiLog.info("充值订单更新失败:{}:{}", payOrder.getOrderNo(), edit);
            return;
        }
        // The rate stays 1 when the channel has none. If its text fails to parse, the failure is
        // logged and the deposit is still credited at 1.
        BigDecimal rate = BigDecimal.ONE;
        if (!StringUtils.isBlank(paymentManagement.getRate())) {
            try {
                rate = new BigDecimal(paymentManagement.getRate().trim());
            } catch (NumberFormatException e) {
                apiLog.info("支付汇率不正确:{}", paymentManagement.getRate());
            }
        }
        // The amount is cut to a whole number before the rate applies, and the product is cut
        // again. Money 5000.7 at rate "1.5" gives 5000 × 1.5 = 7500; rate "0.333" on 100 gives 33.
        long moneySys = BigDecimal.valueOf(money.longValue()).multiply(rate).longValue();
        BallLoggerRecharge credit = BallLoggerRecharge.builder()
                .id(payOrder.getId())
                .playerId(payOrder.getPlayerId())
                .orderNo(payOrder.getOrderNo())
                .moneySys(moneySys)
                .build();
        try {
            // An error from editRe is logged and swallowed, so the calling callback still returns
            // its acknowledgement. A refused credit shows only as the logged response code.
            BaseResponse res = loggerRechargeService.editRe(credit, null);
            apiLog.info("充值上分:{}:{}", payOrder.getOrderNo(), res.getCode());
        } catch (Exception e) {
            apiLog.info("充值上分失败:{}:{}", payOrder.getOrderNo(), e.getMessage());
        }
    }

    @Override
    public String payCallBack(XdPayCallBack payNotice) {
        handleNotice(payNotice);
        return "success";
    }
}
