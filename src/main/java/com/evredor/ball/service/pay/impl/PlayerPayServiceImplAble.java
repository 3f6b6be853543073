/*
 * Talks to one payment gateway for player deposits, deposits into the safe balance, and payouts to
 * bank cards. getPayUrl and getPayUrlSafe build an order record, fetch a checkout URL through
 * requestPayUrl, and store the order with that URL. payCallBack and behalfCallBack handle the
 * gateway's notifications, and behalfRequest sends the payout. Each callback checks the order, the
 * payment config, an MD5 signature, an IP whitelist and a Redis key before it changes anything.
 * The Redis key prefix "player_pay_callback:" is shared by deposit and payout callbacks, so both
 * are throttled against the same order id.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.able.PayCallBackDtoAble;
import com.evredor.ball.bean.dto.api.ind.dr.PayParamBackDtoDR;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBankCardService;
import com.evredor.ball.service.admin.IBallBankService;
import com.evredor.ball.service.admin.IBallLoggerCalendarService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceAble;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplAble implements IPlayerPayServiceAble {
    /**
     * Uses the named "API_LOG" logger rather than a class logger, so all gateway traffic and
     * callback decisions go to one log.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBallVipService vipService;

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

    @Autowired
    private IBallBankService ballBankService;

    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;

    @Autowired
    private IBallPayBehalfService payBehalfService;

    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    IBallBankCardService bankCardService;

    @Autowired
    IBallPlayerReportService ballPlayerReportService;
    @Autowired
    IBallPlayerGroupReportService ballPlayerGroupReportService;

    @Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;

    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Autowired
    RestHttpsUtil restHttpsUtil;

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType)   {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // The amount is cut to whole units by intValue, for example 99.9 is sent as "99". The
        // record above still holds the full Double.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        // The same map is stored on the record and returned to the client, so both see the URL
        // under the key "UrlAddress".
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);


        playerService.rechargeEditSuperName(currentUser, build);

        return BaseResponse.successWithData(map);
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType)   {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When apiSwitch is set, WowiSignUtil.testRecharge may answer instead of the gateway. A
        // non-null response is returned as is, and a null one falls through to the real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        // Like getPayUrl, this sends only the integer part of money.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);

        // Success depends on insert filling in the record's id. A null id after insert is reported
        // with the same 103 error as a missing URL.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }

        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }


    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {

        // The request goes to the config's UstdServer address. The callback and return URLs also
        // come from the payment config, not from the caller.
        String url = paymentManagement.getUstdServer();

        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("userId", paymentManagement.getMerchantNo());
            payMap.put("callbackUrl", paymentManagement.getUstdCallback());
            payMap.put("orderAmount", payParam.getAmount());
            payMap.put("orderId", payParam.getOrderNo());
            // The map is signed before "sign" is added, so the signature covers only these five
            // fields. The string is sortData of the map, then "&secret=" and the payment key,
            // hashed with MD5 and sent in upper case.
            payMap.put("skipUrl", paymentManagement.getReturnUrl());
            //签名
            String signStr = SignUtil.sortData(payMap) + "&secret=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);

            payMap.put("sign", s.toUpperCase());

            apiLog.info("ABLE请求支付数据：{}", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));

            apiLog.info("ABLE请求支付地址:{}", response);

            // The reply is read as PayParamBackDtoDR. Any code other than 1 yields an empty
            // string, which both getPayUrl methods turn into error 103.
            PayParamBackDtoDR payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoDR.class);

            if (1 != payCallBackDto.getCode()) {
                return "";
            }

            Map<String, String> dmap = payCallBackDto.getData();
            // The URL is read from the "rechargeUrl" entry of the reply's data map. A missing or
            // blank entry gives "" just like a failed code.
            Object payUrl = dmap.get("rechargeUrl");
            if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            String url1 = payUrl.toString();
            return url1;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    @Override
    public String payCallBack(PayCallBackDtoAble payCallBackDto) {
        apiLog.info("ABLE支付回调：{}", payCallBackDto);

        try {
            // Only status "1" is acted on. Any other status is acknowledged with "OK" and changes
            // nothing.
            if (!"1".equals(payCallBackDto.getStatus())) {
                return "OK";
            }

            // Order ids starting with "SAAB" belong to the safe-balance flow, so they are looked
            // up in the safe recharge log instead.
            if (payCallBackDto.getOrderId().startsWith("SAAB")) {
                return safeRecharge(payCallBackDto);
            }


            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderId());
            if (payOrder == null) {
                apiLog.info("ABLE无法找到支付订单");
                return "OK";
            }

            //检查订单是否处理过
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            //获取支付对象
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment config must have pay type 70, the value this class handles.
            // Other configs are answered with "success" without crediting.
            if (paymentManagement.getPayType() != 70) {
                apiLog.info("ABLE订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            //签名
            Map<String, Object> data = new HashMap<>();
            data.put("amount", payCallBackDto.getAmount());
            data.put("commission", payCallBackDto.getCommission());
            data.put("orderAmount", payCallBackDto.getOrderAmount());
            data.put("orderId", payCallBackDto.getOrderId());
            data.put("id", payCallBackDto.getId());
            data.put("param", payCallBackDto.getParam());
            data.put("status", payCallBackDto.getStatus());

            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&secret=" + paymentManagement.getPaymentKey();

            String s = PasswordUtil.genMd5(s1).toUpperCase();

            if (!s.equalsIgnoreCase(payCallBackDto.getSign())) {
                apiLog.info("ABLE支付回调:签名失败", payCallBackDto);
                return "success";
            }


            {
                //验证ip
                if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                    if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                        return "OK";
                    }
                }
            }

            //重复回调
            String key = "player_pay_callback:" + payCallBackDto.getOrderId();
            {
                // A TTL of -1 or more means the key already exists, so this order is being handled
                // or was just handled. A key with no expiry (-1) is given 3 seconds so it cannot
                // block the order forever.
                long o = redisUtil.getExpire(key);
                if (o >= -1) {
                    if (o == -1) {
                        redisUtil.expire(key, 3);
                    }
                    return "OK";
                }

                // When several callbacks arrive together, only the one whose incr returns 1 goes
                // on. The 5-second expiry lets a later retry through once the window ends.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if (incr > 1) {
                    return "OK";
                }
            }

            // Orders already in status 2 or 3 are not credited again. This check runs after the
            // Redis guard, so parallel callbacks cannot both pass it.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The gateway amount is scaled to stored money units, for example "12.5" becomes 12.5
            // × PLAYER_MONEY_UNIT truncated by longValue. This uses the callback's amount field,
            // not orderAmount.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);

            // The crediting after the order edit, including whether editRes allows it, is handed
            // to PlayerPayServiceImplXD.onIndSuccess with this class's services and logger.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Safe-balance counterpart of payCallBack. It has the same order, config, signature, IP and
     * Redis checks, but it looks up safe recharge records and safe changes, and it ends with
     * editRe instead of crediting through onIndSuccess. Its exceptions go up to payCallBack's
     * catch.
     */
    private String safeRecharge(PayCallBackDtoAble payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        //安全余额充值
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderId());

        if (payOrder == null) {
            apiLog.info("ABLE无法找到支付订单");
            return "OK";
        }

        //检查订单是否处理过
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }

        //获取支付对象
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 70) {
            apiLog.info("ABLE订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        //签名
        Map<String, Object> data = new HashMap<>();
        data.put("amount", payCallBackDto.getAmount());
        data.put("commission", payCallBackDto.getCommission());
        data.put("orderAmount", payCallBackDto.getOrderAmount());
        data.put("orderId", payCallBackDto.getOrderId());
        data.put("id", payCallBackDto.getId());
        data.put("param", payCallBackDto.getParam());
        data.put("status", payCallBackDto.getStatus());

        String s1 = SignUtil.sortData(data);

        s1 = s1 + "&secret=" + paymentManagement.getPaymentKey();


        // This hash is not upper-cased, but equalsIgnoreCase below makes the comparison the same
        // as in payCallBack.
        String s = PasswordUtil.genMd5(s1);

        if (!s.equalsIgnoreCase(payCallBackDto.getSign())) {
            apiLog.info("ABLE支付回调:签名失败", payCallBackDto);
            return "success";
        }


        {
            //验证ip
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
        }
        //重复回调
        String key = "player_pay_callback:" + payCallBackDto.getOrderId();
        {
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }

            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
        }
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }

        // The raw callback amount string is stored on the order, and what it does to the safe
        // balance is left to editRe.
        payOrder.setMoneyParam(payCallBackDto.getAmount());
        loggerSafeRechargeService.editRe(payOrder);

        return "OK";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {


        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            //组装参数
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());


            Map<String, Object> payMap = new HashMap<>();
            payMap.put("amount", String.valueOf(div));
            payMap.put("userId", ballPayBehalf.getMerchantNo());
            // The bank card supplies the ifsc code, the account holder name and the card number.
            // These are signed with the amount, user id, callback and order id.
            payMap.put("callbackUrl", ballPayBehalf.getLocalCallback());


            payMap.put("orderId", withdrawal.getOrderNo());
            payMap.put("ifsc", bankCard.getBackEncoding());
            payMap.put("personName", bankCard.getCardName());
            payMap.put("account", bankCard.getCardNumber());

            //签名
            String signStr = SignUtil.sortData(payMap) + "&secret=" + ballPayBehalf.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr).toUpperCase();
            payMap.put("sign", s);

            apiLog.info("ABLE请求代付数据：{},签名:{}", payMap, s);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("ABLE请求代付:{}:{}", response, withdrawal.getOrderNo());
            // behalfMap is the caller's map and always gets the raw reply or the error text under
            // "res", whatever the outcome.
            behalfMap.put("res", response);

            PayParamBackDtoDR payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoDR.class);

            // Code 1 means the gateway accepted the payout. The withdrawal moves to status 5 and
            // records which payout channel was used and when, and the final status comes later
            // from behalfCallBack.
            if (1 == payCallBackDto.getCode()) {
                //注意状态 状态=5
                BallLoggerWithdrawal behalf = BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build();
                loggerWithdrawalService.edit(behalf);

                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));

            }

            // On a refusal only remarkFail is written, with the gateway's message. The status is
            // left unchanged.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(String.valueOf(payCallBackDto.getMsg()))
                    .build());
            return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
        } catch (ResourceAccessException ex) {
            // On a timeout the withdrawal is not edited and behalfMap gets "timeout" = 1. The
            // payout may still have reached the gateway, so the caller decides what to do.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // Other errors are cut to 250 characters before being stored as remarkFail.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;

            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());

        }


        return BaseResponse.failedWithMsg("error[" + failMessage + "]");

    }

    @Override
    public void behalfCallBack(PayCallBackDtoAble payNotice) {
        apiLog.info("ABLE代付回调:{}", payNotice);

        // Unknown orders and withdrawals in status 8 are dropped without a reply value, because
        // this method returns void.
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderId());
        if (withdrawal == null) {
            return;
        }

        if (withdrawal.getStatus() == 8) {
            return;
        }

        // A balance change of type 12 for this order means the withdrawal was already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }


        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

        //获取支付对象
        if (ballPayBehalf.getPayType2() != 70) {
            apiLog.info("ABLE代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("ABLE代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }


        // The payout signature uses "message" where the deposit callbacks use "id". It is compared
        // case-insensitively against the lowercase MD5.
        Map<String, Object> data = new HashMap<>();
        data.put("amount", payNotice.getAmount());
        data.put("commission", payNotice.getCommission());
        data.put("message", payNotice.getMessage());
        data.put("orderId", payNotice.getOrderId());
        data.put("param", payNotice.getParam());
        data.put("status", payNotice.getStatus());

        String s1 = SignUtil.sortData(data);


        s1 = s1 + "&secret=" + ballPayBehalf.getPaymentKey();


        String s = PasswordUtil.genMd5(s1);

        if (!s.equalsIgnoreCase(payNotice.getSign())) {
            apiLog.info("ABLE支付回调:签名失败", payNotice);
            return;
        }


        //重复回调
        String key = "player_pay_callback:" + payNotice.getOrderId();
        {
            // Same Redis throttle as the deposit callbacks, on the same key prefix and order id.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return;
            }

            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return;
            }
        }

        // Status 4 is written below on success, so finding it here means this order was already
        // completed by an earlier callback.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("ABLE代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        // 成功状态=4, 失败状态=6
        if ("1".equals(payNotice.getStatus())) {
            //成功
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getOrderId());


        Boolean res = loggerWithdrawalService.edit(edit);

        // onWithdrawalSuccess runs only when the edit succeeded and the status is 4, with the
        // player reloaded and the current system config.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());

            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);

        }
    }


}
