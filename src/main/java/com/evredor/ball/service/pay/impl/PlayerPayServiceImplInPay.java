/*
 * Connects the InPay channel for ordinary recharges and safe-box recharges. getPayUrl and
 * getPayUrlSafe build an order record and ask requestPayUrl for a payment link, and they store the
 * record only when a non-blank link comes back. payCallBack takes the channel's notice and routes
 * order numbers starting with SANN to safeRecharge. Otherwise it checks the order, the channel
 * type, the MD5 signature, the IP whitelist and a short Redis lock, then credits the order through
 * PlayerPayServiceImplXD.onIndSuccess. Both notice paths use the same Redis key format, so a
 * repeated notice for one order number is held back on either path.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.inpay.InPayCallback;
import com.evredor.ball.bean.dto.api.ind.inpay.InPayResponse;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerCalendarService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceInPay;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplInPay implements IPlayerPayServiceInPay {

    @Autowired
    private static IApiService apiService;
    @Autowired
    private static BallAdminService adminService;
    /**
     * Every request, response and notice of this channel is logged under the named logger API_LOG
     * rather than a class logger.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired
    PlayerServiceImpl playerService;
    /**
     * Holds the short-lived per-order counters that stop one notice from being applied twice.
     */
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

    @Resource
    private IBallLoggerRechargeService ballLoggerRechargeService;

    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Stores and settles safe-box recharge records, the counterpart of loggerRechargeService for
     * SANN orders.
     */
    @Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;


    /**
     * Builds the recharge record first but persists it only after the channel returns a link, so a
     * failed request leaves no order behind.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {

        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // The amount is truncated to whole units (99.9 becomes "99"), and the player's userId, not
        // the database id, is sent as username.
        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(currentUser.getUserId().toString()).playerId(currentUser.getId()).build());

        if (StringUtils.isBlank(payUrl)) {
            // A blank link, including the empty string requestPayUrl returns on any error, is
            // answered with code 103 and the rechargeUrlError message.
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        // The link is wrapped in a map under UrlAddress, and that same map is both saved on the
        // record and returned to the caller.
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // rechargeEditSuperName is the only place the ordinary record gets saved here, and it runs
        // only on the success path.
        playerService.rechargeEditSuperName(currentUser, build);

        return BaseResponse.successWithData(map);
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {

        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);


        // Any non-null apiSwitch lets WowiSignUtil.testRecharge answer in place of the channel; a
        // null answer from it falls through to the real request below.
        if (someConfig.getApiSwitch() != null) {
            //是测试走这里
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }


        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(currentUser.getUserId().toString()).playerId(currentUser.getId()).build());

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The insert is expected to fill in the record's id; a null id afterwards is treated as a
        // failed store and reported with the same 103 error as a missing link.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }


    /**
     * Returns the channel's link, or an empty string on any refusal or error, so callers only need
     * a blank check.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            // The six request fields come from the payment row (channel, merchant, callback,
            // currency) and the order (number, amount); the currency is taken from the row's
            // goodsName.
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("channel_id", paymentManagement.getPaymentCode());
            payMap.put("mer_chant_num", paymentManagement.getMerchantNo());
            payMap.put("merchant_order_num", payParam.getOrderNo());
            payMap.put("amount", payParam.getAmount());
            payMap.put("notice_url", paymentManagement.getUstdCallback());
            payMap.put("currency", paymentManagement.getGoodsName());

            // The fields are joined by SignUtil.sortData, "&key=" plus the payment key is
            // appended, and the lowercase MD5 of that string is added as sign; the key itself is
            // never put into payMap.
            String signStr = SignUtil.sortData(payMap);
            signStr += "&key=" + paymentManagement.getPaymentKey();

            payMap.put("sign", PasswordUtil.genMd5(signStr).toLowerCase());
            apiLog.info("INPAY请求支付数据：{}", payMap);

            // The map is posted as a JSON body.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("INPAY请求支付地址:{}", response);
            InPayResponse payCallBackDto = JsonUtil.fromJson(response, InPayResponse.class);

            // Both a numeric code of 200 and the exact msg "ok" are required; anything else yields
            // an empty link.
            if (payCallBackDto.getCode() != 200 || !"ok".equals(payCallBackDto.getMsg())) {
                return "";
            }
            if (StringUtils.isBlank(payCallBackDto.getResult())) {
                return "";
            }

            return payCallBackDto.getResult();
        } catch (Exception e) {
            // Network errors, unparseable answers or a null parsed response all end here and fall
            // through to the empty-string return.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every path, including unknown orders, bad signatures and exceptions, answers "SUCCESS", so
     * the reply never signals which check stopped the notice.
     */
    @Override
    public String payCallBack(InPayCallback payNotice) {
        apiLog.info("INPAY支付回调：{}", payNotice);

        try {
            // Only status "2" leads to any processing; every other status is acknowledged and
            // nothing changes.
            if (!"2".equals(payNotice.getStatus())) {
                return "SUCCESS";
            }

            // Order numbers starting with SANN belong to the safe-box table and take the separate
            // settlement path.
            if (payNotice.getMerchant_order_num().startsWith("SANN")) {
                return safeRecharge(payNotice);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMerchant_order_num());
            if (payOrder == null) {
                apiLog.info("INPAY无法找到支付订单");
                return "SUCCESS";
            }

            // The balance-change type is 1 for orders of type 1 and 11 for every other type; an
            // existing entry for this order and player means it was already credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());

            if (byOrderId != null) {
                return "SUCCESS";
            }


            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment row must be of pay type 15, so a notice for an order created
            // through another channel is refused here.
            if (paymentManagement.getPayType() != 15) {
                apiLog.info("INPAY订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }

            // Exactly these eight notice fields are signed; sign and ext stay out of the base, and
            // a null field is passed to sortData as it is.
            Map<String, Object> data = new HashMap<>();
            data.put("remark", payNotice.getRemark());
            data.put("amount", payNotice.getAmount());
            data.put("currency", payNotice.getCurrency());
            data.put("commission", payNotice.getCommission());
            data.put("merchant_order_num", payNotice.getMerchant_order_num());
            data.put("channel_id", payNotice.getChannel_id());
            data.put("status", payNotice.getStatus());
            data.put("actual_amount", payNotice.getActual_amount());

            String signBase = SignUtil.sortData(data);
            signBase += "&key=" + paymentManagement.getPaymentKey();
            String computedSign = PasswordUtil.genMd5(signBase).toLowerCase();

            // The signature is rebuilt the same way as in requestPayUrl, sorted fields plus
            // "&key=" and the payment key, then lowercase MD5, and must match the notice's sign
            // exactly.
            if (!computedSign.equals(payNotice.getSign())) {
                apiLog.info("INPAY支付回调:签名失败{}", payNotice);
                return "SUCCESS";
            }
            // A blank whitelist or the literal text "null" turns the IP check off; otherwise the
            // whitelist string must contain the notice's ext value.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                    return "SUCCESS";
                }
            }
            //防重
            String key = "player_pay_callback:" + payNotice.getMerchant_order_num();
            // A ttl of -1 or above is taken to mean the key is already held by another notice; -1
            // (a key with no expiry) is given 3 seconds so it cannot block the order for ever.
            long ttl = redisUtil.getExpire(key);
            if (ttl >= -1) {
                if (ttl == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }
            // Only the caller whose increment returns 1 goes on; the key then lives 5 seconds,
            // which covers the settlement below.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);

            if (incr > 1) {
                return "SUCCESS";
            }
            // Orders already in status 2 or 3 are left as they are, so a late duplicate cannot
            // settle the order again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "SUCCESS";
            }

            // The credited amount is actual_amount, not amount, scaled by PLAYER_MONEY_UNIT; with
            // a unit of U, 150.5 becomes 150.5×U, and longValue below drops any fraction.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getActual_amount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());

            // Status 2 and the scaled real amount are written, and the result of that edit is
            // passed on so onIndSuccess can act on whether the write succeeded.
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);

            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }


    /**
     * Mirrors payCallBack's checks for SANN orders but works on the safe-box tables, and its log
     * lines are tagged IN4PAY.
     */
    private String safeRecharge(InPayCallback payNotice) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getMerchant_order_num());
            if (payOrder == null) {
                apiLog.info("IN4PAY无法找到支付订单");
                return "SUCCESS";
            }

            // Safe-box changes are looked up with type 1 for every order; an existing change means
            // this order was already settled.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());

            if (byOrderId != null) {
                return "SUCCESS";
            }


            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Safe-box orders are held to the same pay type 15 as ordinary ones.
            if (paymentManagement.getPayType() != 15) {
                apiLog.info("IN4PAY订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }

            Map<String, Object> data = new HashMap<>();
            data.put("remark", payNotice.getRemark());
            data.put("amount", payNotice.getAmount());
            data.put("currency", payNotice.getCurrency());
            data.put("commission", payNotice.getCommission());
            data.put("merchant_order_num", payNotice.getMerchant_order_num());
            data.put("channel_id", payNotice.getChannel_id());
            data.put("status", payNotice.getStatus());
            data.put("actual_amount", payNotice.getActual_amount());

            String signBase = SignUtil.sortData(data);
            signBase += "&key=" + paymentManagement.getPaymentKey();
            String computedSign = PasswordUtil.genMd5(signBase).toLowerCase();

            if (!computedSign.equals(payNotice.getSign())) {
                apiLog.info("IN4PAY支付回调:签名失败{}", payNotice);
                return "SUCCESS";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                    return "SUCCESS";
                }
            }
            //防重
            String key = "player_pay_callback:" + payNotice.getMerchant_order_num();
            // This uses the same key format as payCallBack, so the two paths share one lock per
            // order number.
            long ttl = redisUtil.getExpire(key);
            if (ttl >= -1) {
                if (ttl == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);

            if (incr > 1) {
                return "SUCCESS";
            }
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "SUCCESS";
            }

            // The raw actual_amount string is handed over unscaled; editRe is given the order with
            // this value set and does the crediting.
            payOrder.setMoneyParam(payNotice.getActual_amount());

            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "SUCCESS";
    }
}
