/*
 * Talks to the payment provider labelled PINK in the logs, covering deposit links, deposit
 * notifications, payouts and payout notifications. Outgoing requests put the business fields into
 * a sorted JSON string. They sign it with MD5 over merchant number, that string, "MD5", a seconds
 * timestamp and the merchant key. Each notification handler rebuilds the same digest from the raw
 * params string it received, checks the configured payment type and optional IP list, then takes a
 * short Redis key per merchant reference. All three handlers share the key prefix
 * "player_pay_callback:", so one order reference is locked in the same place whichever path
 * handles it.
 */
package com.evredor.ball.service.pay.ken.pink;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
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
import com.evredor.ball.service.admin.IBallWalletService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.impl.PlayerPayServiceImplXD;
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
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * Spring singleton; all per-request data lives in method arguments and locals, and the only
 * cross-request state is the Redis keys the callback methods set.
 */
@Service
public class PlayerPayServiceImplPink implements IPlayerPayServicePink {
    /**
     * Every request, response and callback body for this provider goes to the "API_LOG" logger
     * rather than a class-named one.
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

    @Resource
    IBallWalletService ballWalletService;

    @Resource
    IBallBankCardService ballBankCardService;

    /**
     * Deposit entry point for the main balance: builds the recharge record in memory, asks the
     * provider for a pay link, and only on success attaches the link and hands the record on.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        //创建充值记录
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        //请求
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // A blank link covers every failure inside requestPayUrl, since that method turns errors,
        // non-200 codes and missing fields into "".
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        } else {
            // The same map is stored on the record and returned to the client, so both see the
            // link under "UrlAddress".
            Map map = new HashMap();
            map.put("UrlAddress", payUrl);
            build.setPayUrl(map);
            // Reached only after a link was obtained, so a failed request never passes the record
            // to rechargeEditSuperName.
            playerService.rechargeEditSuperName(currentUser, build);
            return BaseResponse.successWithData(map);
        }
    }

    /**
     * Deposit variant for the safe balance; unlike getPayUrl it inserts the record directly and
     * judges success by whether an id came back.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        //创建充值记录
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        //测试
        if (someConfig.getApiSwitch() != null) {
            // When apiSwitch is set, testRecharge may answer in place of the provider; a null
            // result falls through to the real request.
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        //请求
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        } else {
            Map map = new HashMap();
            map.put("UrlAddress", payUrl);
            build.setPayUrl(map);
            // The insert is expected to fill in the generated id; a null id afterwards is reported
            // with the same 103 error as a missing link.
            loggerSafeRechargeService.insert(build);
            if (build.getId() != null) {
                return BaseResponse.successWithData(map);
            } else {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
            }
        }
    }

    /**
     * Builds and posts the signed create-order request and returns the pay link, or "" on any
     * failure or exception, so callers only need a blank check.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new LinkedHashMap<>();
            // Seconds timestamp; the same value goes into both the signed string and the body, so
            // they must not be read separately.
            long timestamp = TimeUtil.getNowTimeSec();
            // Re-parses the already-whole amount string and formats it with format2 before
            // signing.
            String mul = BigDecimalUtil.format2(Double.parseDouble(payParam.getAmount()));
            payMap.put("sign_type", "MD5");
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("merchant_ref", payParam.getOrderNo());
            params.put("product", "KesPink");
            params.put("amount", mul);

            // The sorted JSON string, not the map, is what gets signed and sent, so the receiver
            // can hash exactly the same characters.
            String paramsJson = SignUtil.sortDataJson(params);
            payMap.put("params", paramsJson);

            // Digest input order is merchant number, params JSON, literal "MD5", timestamp, key;
            // the callbacks rebuild the string in this same order.
            String s = paymentManagement.getMerchantNo() + paramsJson + "MD5" + timestamp + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            payMap.put("merchant_no", paymentManagement.getMerchantNo());
            payMap.put("timestamp", timestamp);
            payMap.put("sign", sign);

            apiLog.info("PINK请求支付数据：{},签名串:{}", payMap, sign);
            //请求支付地址
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("PINK请求支付地址:{}", response);
            Map payCallBackDto = JsonUtil.fromJson(response, Map.class);
            // The code is compared to the Integer 200, so it only matches when the JSON parser
            // yields an Integer for it.
            if (!payCallBackDto.get("code").equals(200)) {
                return "";
            }
            // The response's params field is itself a JSON string and needs a second parse before
            // payurl can be read.
            Object paramsRes = payCallBackDto.get("params");
            if (paramsRes == null || StringUtils.isBlank(paramsRes.toString())) {
                return "";
            }
            Map resMap = JsonUtil.fromJson(paramsRes.toString(), Map.class);
            Object o = resMap.get("payurl");
            if (o == null || StringUtils.isBlank(o.toString())) {
                return "";
            }
            return o.toString();
        } catch (Exception e) {
            // Any parse or network failure ends here and yields "", which callers report as a
            // rechargeUrlError.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Handles deposit notifications; it answers "OK" or "success" as plain text on every path,
     * including exceptions, so the provider never gets an error body.
     */
    @Override
    public String payCallBack(PinkPayCallback payCallBackDto) {
        apiLog.info("PINK支付回调：{}:{}", payCallBackDto);
        try {
            // The params field is a JSON string inside the notification and is parsed on its own;
            // the raw string is kept for the signature check.
            PinkPayCallbackParams pinkPayCallbackParams = JsonUtil.fromJson(payCallBackDto.getParams(), PinkPayCallbackParams.class);

            // Notifications whose status is anything other than 1 are acknowledged without
            // touching any order.
            if (pinkPayCallbackParams.getStatus() != 1) {
                return "OK";
            }
            // Merchant references starting with "SAPK" belong to safe-balance orders and take the
            // separate safeRecharge path.
            if (pinkPayCallbackParams.getMerchant_ref().startsWith("SAPK")) {
                return safeRecharge(payCallBackDto, pinkPayCallbackParams);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(pinkPayCallbackParams.getMerchant_ref());
            if (payOrder == null) {
                apiLog.info("PINK无法找到支付订单");
                return "OK";
            }
            // An existing balance change for this order means it was already credited; the change
            // type looked up is 1 for order type 1, otherwise 11.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order must have been created through payment type 94; otherwise the notification
            // is acknowledged with "success" and ignored.
            if (paymentManagement.getPayType() != 94) {
                apiLog.info("PINK订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // Signs the params exactly as received rather than re-serialising the parsed object,
            // so any change in field order or spacing would break the match.
            String s = paymentManagement.getMerchantNo() + payCallBackDto.getParams() + "MD5" + payCallBackDto.getTimestamp() + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            if (!signMatches(sign, payCallBackDto.getSign())) {
                apiLog.info("PINK支付回调:签名失败", payCallBackDto);
                return "success";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                // With a non-blank IP list configured, the notification is dropped unless the list
                // text contains the extInfo value; this is a substring test, not an exact match.
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            // Shared with safeRecharge and behalfCallBack, so a deposit and a payout with the same
            // reference would block each other.
            String key = "player_pay_callback:" + pinkPayCallbackParams.getMerchant_ref();
            long o = redisUtil.getExpire(key);
            // A remaining-time value of -1 or more returns early; for -1 a 3-second expiry is
            // added first so the key still goes away.
            if (o >= -1L) {
                if (o == -1L) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // Only the caller whose increment returns 1 continues; the key lasts 5 seconds, enough
            // to cover near-simultaneous duplicate notifications.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // Orders already in status 2 or 3 are not processed again, even after getting past the
            // Redis key.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // Converts pay_amount into stored units by multiplying by PLAYER_MONEY_UNIT, e.g.
            // "100.5" becomes 100.5 times that unit, then truncated to a long.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(pinkPayCallbackParams.getPay_amount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            // The credited amount is the provider's pay_amount, not the amount first requested.
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);
            // onIndSuccess gets both the edit result and the edit object, so follow-up work can
            // depend on whether the status update actually saved.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit,
                    editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Safe-balance version of the deposit callback, with the same lookup, type, signature, IP and
     * Redis checks in the same order, but it ends by writing pay_amount to the order.
     */
    private String safeRecharge(PinkPayCallback payCallBackDto, PinkPayCallbackParams pinkPayCallbackParams) throws Exception {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(pinkPayCallbackParams.getMerchant_ref());
        if (payOrder == null) {
            apiLog.info("PINK无法找到支付订单");
            return "OK";
        }
        // Change type 1 in the safe-change table marks an already-processed order.
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }


        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 94) {
            apiLog.info("PINK订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        String s = paymentManagement.getMerchantNo() + payCallBackDto.getParams() + "MD5" + payCallBackDto.getTimestamp() + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(s);
        if (!signMatches(sign, payCallBackDto.getSign())) {
            apiLog.info("PINK支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
            if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
        }
        String key = "player_pay_callback:" + pinkPayCallbackParams.getMerchant_ref();
        long o = redisUtil.getExpire(key);
        if (o >= -1L) {
            if (o == -1L) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "OK";
        }
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }
        // pay_amount is stored as the raw string on the order; editRe then works from that value.
        payOrder.setMoneyParam(pinkPayCallbackParams.getPay_amount());
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }

    /**
     * Digest comparison whose run time does not depend on where the strings first differ; a null
     * on either side is a mismatch.
     */
    private static boolean signMatches(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Sends a payout request for a withdrawal and records the outcome in behalfMap (key "res",
     * plus "timeout" = 1 on connection problems) and on the withdrawal row.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // Stored usdtMoney is divided by PLAYER_MONEY_UNIT and formatted with format2, the
            // reverse of the scaling applied to deposits.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
            Map<String, Object> payMap = new LinkedHashMap<>();
            long timestamp = TimeUtil.getNowTimeSec();
            payMap.put("sign_type", "MD5");
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("merchant_ref", withdrawal.getOrderNo());
            params.put("product", "KesPinkPayout");
            params.put("amount", div);
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("account_name", bankCard.getCardName());
            extra.put("account_no", bankCard.getCardNumber());
            // Fixed bank_code sent with every payout, whatever bank the card belongs to.
            extra.put("bank_code", "0089");
            // Player lookup only supplies the phone number for the extra block.
            BallPlayer byId = basePlayerService.findById(withdrawal.getPlayerId());
            extra.put("account_phone", byId.getPhone());
            params.put("extra", extra);

            // The nested extra map is serialised inside the sorted params JSON, so it is covered
            // by the signature too.
            String paramsJson = SignUtil.sortDataJson(params);
            payMap.put("params", paramsJson);

            String s = ballPayBehalf.getMerchantNo() + paramsJson + "MD5" + timestamp + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            payMap.put("merchant_no", ballPayBehalf.getMerchantNo());
            payMap.put("timestamp", timestamp);
            payMap.put("sign", sign);

            apiLog.info("PINK请求代付数据：{},签名:{}", payMap, sign);
            //请求代付地址
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("PINK请求代付:{}:{}", response, withdrawal.getOrderNo());
            // The raw response is recorded before parsing, so it is still available if parsing
            // fails.
            behalfMap.put("res", response);
            Map payCallBackDto = JsonUtil.fromJson(response, Map.class);

            if (payCallBackDto.get("code").equals(200)) {
                // On code 200 the withdrawal moves to status 5 and keeps its amount, rate and
                // chosen payout channel; the remarkFail field is reset to "".
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)//代付中
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // On a provider rejection only remarkFail is updated, with the response's message
                // field, and the status stays as it was.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.get("message"))).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // Connection and timeout failures set the timeout flag and leave the withdrawal row
            // unchanged, because the provider may still have received the request.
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
            failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            // Caps the stored failure text at 250 characters, e.g. a 300-character message keeps
            // its first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only from the catch blocks, since both normal outcomes return earlier.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Handles payout notifications; it returns nothing, and every early exit leaves the withdrawal
     * row as it was.
     */
    @Override
    public void behalfCallBack(PinkPayCallback payNotice) {
        apiLog.info("PINK代付回调:{}:{}", payNotice);
        PinkPayCallbackParams pinkPayCallbackParams = null;
        try {
            // An unparseable params string ends processing without any lookup.
            pinkPayCallbackParams = JsonUtil.fromJson(payNotice.getParams(), PinkPayCallbackParams.class);
        } catch (IOException e) {
            return ;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(pinkPayCallbackParams.getMerchant_ref());

        if (withdrawal == null) {
            return ;
        }

        // Withdrawals in status 8 are skipped outright.
        if (withdrawal.getStatus() == 8) {
            return ;
        }

        //重复回调
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        // A balance change of type 12 already recorded for this order means the payout result was
        // applied before.
        if (byOrderId != null) {
            return ;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout channel must be of type 94 for the notification to be accepted.
        if (ballPayBehalf.getPayType2() != 94) {
            apiLog.info("PINK代付订单支付与回调不匹配{}", withdrawal);
            return ;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("PINK代付请求IP限制:{}", payNotice.getExtInfo());
                return ;
            }
        }
        // As in the recharge path, the signature and IP are checked before the Redis lock is
        // taken.
        String s = ballPayBehalf.getMerchantNo() + payNotice.getParams() + "MD5" + payNotice.getTimestamp() + ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(s);
        if (!signMatches(sign, payNotice.getSign())) {
            apiLog.info("PINK代付回调:签名失败", payNotice);
            return ;
        }
        // Same key prefix and 3/5-second timing as the deposit callbacks.
        String key = "player_pay_callback:" + pinkPayCallbackParams.getMerchant_ref();
        long o = redisUtil.getExpire(key);
        if (o >= -1L) {
            if (o == -1L) {
                redisUtil.expire(key, 3);
            }
            return ;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return ;
        }
        // Status 4 is the success state this method sets, so a second success notification stops
        // here.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("PINK代付回调:重复回调");
            return ;
        }
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Status 1 from the provider maps to 4; any other value maps to 6.
        if (pinkPayCallbackParams.getStatus() == 1) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // Keeps the provider's system_ref as the payout number on the withdrawal.
        edit.setBehalfNo(pinkPayCallbackParams.getSystem_ref());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Success side effects run only when the update was saved and the new status is 4; a
        // failed payout (status 6) gets only the row update.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService,
                    bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
        return ;
    }
}
