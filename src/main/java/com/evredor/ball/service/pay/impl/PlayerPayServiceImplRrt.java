/*
 * Connects player deposits to an external payment gateway and settles them when the gateway calls
 * back. getPayUrl builds a recharge record and asks requestPayUrl for a payment link, which is
 * signed with MD5 and the configured payment key. It stores the record only when a link comes
 * back. payCallBack later matches the gateway's notice to that record by merchant order number. It
 * runs status, duplicate, pay-type, signature, IP and Redis checks before marking the order paid
 * and handing it to PlayerPayServiceImplXD.onIndSuccess. The Redis key player_pay_callback plus
 * the order number is also used by PlayerPayServiceImplSPD, so callbacks for the same order number
 * are debounced together.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.inpay.InPayCallback;
import com.evredor.ball.bean.dto.api.ind.inpay.InPayResponse;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceRrt;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplRrt implements IPlayerPayServiceRrt {
    /**
     * Requests and callbacks are written to the shared logger named API_LOG, so their traces
     * appear alongside other payment integrations.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired
    PlayerServiceImpl playerService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    BasePlayerService basePlayerService;
    @Autowired
    IBallLoggerRechargeService loggerRechargeService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallPaymentManagementService paymentManagementService;
    @Autowired
    private WebSocketManager webSocketManager;
    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The record is only built here and is saved by rechargeEditSuperName further down, so a
        // failed link request leaves nothing saved by this method.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount sent to the gateway is truncated to whole units by intValue, so a deposit of
        // 100.75 is requested as "100", while the untruncated money is what getBallLoggerRecharge
        // receives.
        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        // requestPayUrl returns an empty string for every failure, so this one blank check covers
        // rejected requests and exceptions alike, and the player gets code 103.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map is stored on the record and returned to the client, so both see the link
        // under the key UrlAddress.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * 请求支付地址
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
        // The endpoint, merchant number, callback URL, currency and key all come from the payment
        // management record, so one class serves any record configured for this gateway.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("channel_id", paymentManagement.getPaymentCode());
            payMap.put("mer_chant_num", paymentManagement.getMerchantNo());
            payMap.put("merchant_order_num", payParam.getOrderNo());
            payMap.put("amount", payParam.getAmount());
            payMap.put("notice_url", paymentManagement.getUstdCallback());
            payMap.put("currency", paymentManagement.getGoodsName());
            // The signature is the MD5 of SignUtil.sortData's rendering of the six parameters,
            // followed by &key= and the payment key, then lowercased; sign is added only after
            // hashing, so it is not part of its own input.
            String signStr = SignUtil.sortData(payMap);
            signStr += "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            payMap.put("sign", sign);
            apiLog.info("RRTPAY请求支付数据：{}", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("RRTPAY请求支付地址:{}", response);
            InPayResponse payCallBackDto = JsonUtil.fromJson(response, InPayResponse.class);
            // A reply counts as accepted only when code is 200 and msg is exactly "ok"; any other
            // reply, including a null msg, gives an empty result.
            if (payCallBackDto.getCode() != 200 || !"ok".equals(payCallBackDto.getMsg())) {
                return "";
            }
            if (StringUtils.isBlank(payCallBackDto.getResult())) {
                return "";
            }

            return payCallBackDto.getResult();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every path returns SUCCESS, so the gateway gets the same acknowledgement whether the notice
     * was applied, ignored or failed; the outcome shows only in API_LOG and the order's status.
     */
    @Override
    public String payCallBack(InPayCallback payNotice) {
        apiLog.info("RRTPAY支付回调：{}", payNotice);
        try {
            // Only notices with status "2" are processed; any other status is acknowledged without
            // touching the order.
            if (!"2".equals(payNotice.getStatus())) {
                //不是成功回调
                return "SUCCESS";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMerchant_order_num());
            if (payOrder == null) {
                apiLog.info("RRTPAY无法找到支付订单");
                return "SUCCESS";
            }

            // An existing balance change for this order means it was already credited, so the
            // notice stops here. The lookup uses change type 1 when the order type is 1, and 11
            // otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            //签名校验
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order must have been created against a payment record of pay type 61, so a
            // notice cannot settle an order that belongs to another payment type.
            if (paymentManagement.getPayType() != 61) {
                //方式不一致不通过
                apiLog.info("RRTPAY订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }
            //创建签名串
            Map<String, Object> data = new HashMap<>();
            data.put("remark", payNotice.getRemark());
            data.put("amount", payNotice.getAmount());
            data.put("currency", payNotice.getCurrency());
            data.put("commission", payNotice.getCommission());
            data.put("merchant_order_num", payNotice.getMerchant_order_num());
            data.put("channel_id", payNotice.getChannel_id());
            data.put("status", payNotice.getStatus());
            data.put("actual_amount", payNotice.getActual_amount());
            // Eight notice fields are signed with the same sortData plus &key= scheme used for
            // requests, and the lowercase MD5 is compared case-sensitively with the notice's sign.
            String signStr = SignUtil.sortData(data);
            signStr += "&key=" + paymentManagement.getPaymentKey();
            //签名
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            if (!sign.equals(payNotice.getSign())) {
                apiLog.info("RRTPAY支付回调:签名失败", payNotice);
                //签名失败
                return "SUCCESS";
            }
            //ip地址校验
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                //非法ip
                return "SUCCESS";
            }
            //防抖
            String key = "player_pay_callback:" + payNotice.getMerchant_order_num();
            // Before this, the IP check is skipped when no whitelist is stored (blank or the text
            // "null"); otherwise the whitelist string must contain the notice's ext value. A TTL
            // of -1 or more is treated as a key already held by another callback, and a key with
            // no expiry (-1) is given 3 seconds so it cannot block the order forever.
            Long o = redisUtil.getExpire(key);
            if (o >= -1) {
                //已存在
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }
            // Incrementing and then setting a 5-second expiry claims the order; if two callbacks
            // both found no key, only the one whose increment returns 1 continues.
            Long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                //已存在
                return "SUCCESS";
            }

            //进行变记录
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                //重复回调
                return "SUCCESS";
            }
            // The status 2 or 3 check above runs after the Redis claim. actual_amount, not the
            // requested amount, is scaled by PLAYER_MONEY_UNIT and truncated by longValue into
            // moneyReal; if the unit were 100, an amount of 100.5 would give 10050.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getActual_amount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            // The edit object carries only id, status 2 and moneyReal, while the full payOrder is
            // what onIndSuccess receives.
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            // editRes is not checked here; onIndSuccess receives it together with the order, the
            // payment record and the scaled amount.
            boolean editRes = loggerRechargeService.edit(edit);
            //1.充值成功推送
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "SUCCESS";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }
}
