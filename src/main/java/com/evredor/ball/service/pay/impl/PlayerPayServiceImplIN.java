/*
 * Serves the IN channel on top of AbstractIndPayService. The constructor gives the base class its
 * pay type, safe-box prefix and label. getPayUrl builds an ordinary recharge record and gets a
 * link through payUrl, which leads to requestPayUrl and the inherited postOrder. payCallBack
 * passes notices to the inherited handleNotice.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.in.PayNoticeDtoIN;
import com.evredor.ball.bean.dto.api.ind.in.PayRequestDtoIN;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceIN;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * IN 充值 (pay type 2, safe-box orders prefixed SAIN); besides the safe-box flow of
 * AbstractIndPayService it takes plain deposits.
 */
@Service
public class PlayerPayServiceImplIN extends AbstractIndPayService implements IPlayerPayServiceIN {

    @Autowired
    IPlayerService playerService;

    public PlayerPayServiceImplIN() {
        super(2, "SAIN", "IN");
    }

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = payUrl(currentUser, money, orderId, payType);
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    protected String payUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payment) {
        PayRequestDtoIN request = new PayRequestDtoIN();
        request.setOrderNo(orderId);
        // The amount is truncated to whole units, so 250.75 is sent as 250.
        request.setOrderAmount(String.valueOf(money.intValue()));
        return requestPayUrl(payment, request);
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayRequestDtoIN payParam) {
        // Only the order number and amount are read from the DTO and handed to postOrder.
        return postOrder(paymentManagement, payParam.getOrderNo(), payParam.getOrderAmount());
    }

    @Override
    public BaseResponse payCallBack(PayNoticeDtoIN payNotice) {
        // BaseResponse.SUCCESS is returned whenever handleNotice returns, whatever it did with the
        // notice.
        handleNotice(payNotice);
        return BaseResponse.SUCCESS;
    }
}
