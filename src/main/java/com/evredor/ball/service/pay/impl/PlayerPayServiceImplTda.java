/*
 * Connects player deposits and payouts to one payment gateway. It builds MD5-signed JSON requests
 * for deposit links and payouts, and handles the gateway's deposit and payout notifications.
 * requestPayUrl feeds getPayUrlSafe and returns an empty string on any failure. payCallBack sends
 * orders whose number starts with SAGD to safeRecharge and all others to the ordinary recharge
 * log. All three notification handlers run the same guards in order: order lookup, already-booked
 * check, channel type 40, signature, IP whitelist, then a Redis key per order that lets only one
 * concurrent notification through.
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
import com.evredor.ball.bean.dto.api.egy.tda.BehalfCallBackDtoTda;
import com.evredor.ball.bean.dto.api.egy.tda.PayCallBackDtoTda;
import com.evredor.ball.bean.dto.api.egy.tda.PayParamBackDtoTda;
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
import com.evredor.ball.service.pay.IPlayerPayServiceTda;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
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

/**
 * A Spring singleton with no mutable fields of its own, so concurrent notifications for one order
 * are held apart only by the Redis key in the callbacks.
 */
@Service
public class PlayerPayServiceImplTda implements IPlayerPayServiceTda {

    /**
     * Request bodies, gateway responses and callback payloads all go to the shared API_LOG logger.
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
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Asks the gateway for a hosted payment page for one deposit. The amount string is scaled by
     * PLAYER_MONEY_UNIT and truncated to a long, and the same long goes into both the body and the
     * signature, so the two always agree. With order "A1", a scaled amount of 500 and key K, the
     * signed text is "SN-A1500K". An unparseable amount, an HTTP error, a code other than "0", or
     * a missing or blank paymentUrl all yield "", which callers treat as failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Double amount = BigDecimalUtil.mul(Double.valueOf(payParam.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mchNo", paymentManagement.getMerchantNo());
            payMap.put("appId", paymentManagement.getPaymentCode());
            payMap.put("orderCode", payParam.getOrderNo());
            payMap.put("amount", amount.longValue());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // The account, name, email and phone fields are fixed values, sent the same for every
            // player.
            payMap.put("account", "10000000000");
            payMap.put("name", "user");
            payMap.put("email", "user@mail.example");
            payMap.put("phone", "200000000000");
            String signStr = "SN-" + payParam.getOrderNo() + amount.longValue() + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);
            payMap.put("sign", s);
            apiLog.info("tongda请求支付数据：{},签名:{}", payMap, s);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("tongda请求支付地址:{}", response);
            PayParamBackDtoTda payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTda.class);
            if (!"0".equals(payCallBackDto.getCode())) {
                return "";
            }
            Map data = payCallBackDto.getData();
            if (data.get("paymentUrl") == null || StringUtils.isBlank(data.get("paymentUrl").toString())) {
                return "";
            }
            return data.get("paymentUrl").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the safe-box recharge log first so the test path can use it. When apiSwitch is
     * configured, WowiSignUtil.testRecharge may answer instead, and then the gateway is never
     * called. Otherwise the log row is inserted only after a payment URL is obtained, so a failed
     * request leaves no row.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
                                      BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // money.intValue() drops the fraction before requestPayUrl scales the amount, so 99.9 is
        // sent as "99".
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // The response is the same whether or not the insert produced an id.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    /**
     * Handles a deposit notification and always answers with a plain acknowledgement string. It
     * returns "success" for a channel mismatch or a bad signature, and "OK" in every other case,
     * including after any exception. Crediting is reached only when every guard passes.
     */
    @Override
    public String payCallBack(PayCallBackDtoTda payCallBackDto) {
        apiLog.info("tongda支付回调：{}", payCallBackDto);
        try {
            // Only state "2" is processed; every other state is acknowledged without touching the
            // order.
            if (!"2".equals(payCallBackDto.getState())) {
                return "OK";
            }
            // Safe-box deposit orders are recognised by the SAGD prefix on the merchant order
            // number and handled against the safe-box tables instead.
            if (payCallBackDto.getMchOrderNo().startsWith("SAGD")) {
                return safeRecharge(payCallBackDto);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMchOrderNo());
            if (payOrder == null) {
                apiLog.info("tongda无法找到支付订单");
                return "OK";
            }
            // Balance-change type 1 is looked up for recharge type 1, and type 11 for every other
            // type. An existing row means the deposit was already credited, so a repeated
            // notification stops here.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Only orders whose payment configuration has type 40 are settled here; orders from
            // any other channel are refused.
            if (paymentManagement.getPayType() != 40) {//支付与回调不匹配
                apiLog.info("tongda订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The paidAmount string from the notification is signed exactly as received, so its
            // text form must match what the gateway signed, for example "SN-A1500K".
            String signStr = "SN-" + payCallBackDto.getMchOrderNo() + payCallBackDto.getPaidAmount() + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);
            if (!s.equals(payCallBackDto.getSign())) {
                apiLog.info("tongda支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // An empty or "null" whitelist lets every caller through; otherwise the whitelist
            // string must contain the notification's extInfo value.
            if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()) || paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo()))) {//请求白名单限制
                return "OK";
            }
            // Duplicate guard: a TTL of -1 or more is treated as the key already existing. A key
            // with no expiry (-1) is given 3 seconds so it cannot block the order forever.
            // Otherwise incr claims the key for 5 seconds, and only the caller that gets 1
            // continues. If two notifications pass getExpire together, the second sees incr return
            // 2 and stops.
            String key = "player_pay_callback:" + payCallBackDto.getMchOrderNo();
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

            // Status 2 and 3 are treated as final, so a settled order is never credited again. The
            // paid amount is parsed and truncated to a long for moneyReal, and the edit result is
            // passed to onIndSuccess along with the order and the amount.
            if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
                Double mul = Double.parseDouble(payCallBackDto.getPaidAmount());
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "OK";
            } else {
                return "OK";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Safe-box version of the deposit path with the same guard order. It checks for an existing
     * BallSafeChange of type 1 and leaves crediting to editRe. Its checked exceptions propagate to
     * payCallBack, which still answers "OK".
     */
    private String safeRecharge(PayCallBackDtoTda payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMchOrderNo());
        if (payOrder == null) {
            apiLog.info("tongda无法找到支付订单");
            return "OK";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 40) {//支付与回调不匹配
            apiLog.info("tongda订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        String signStr = "SN-" + payCallBackDto.getMchOrderNo() + payCallBackDto.getPaidAmount() + paymentManagement.getPaymentKey();
        String s = PasswordUtil.genMd5(signStr);
        if (!s.equals(payCallBackDto.getSign())) {
            apiLog.info("tongda支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()) || paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo()))) {//请求白名单限制
            return "OK";
        }
        String key = "player_pay_callback:" + payCallBackDto.getMchOrderNo();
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

        if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
            // The paid amount is stored as received in moneyParam before editRe runs.
            payOrder.setMoneyParam(payCallBackDto.getPaidAmount());
            loggerSafeRechargeService.editRe(payOrder);
            return "OK";
        } else {
            return "OK";
        }
    }

    /**
     * Sends a payout for one withdrawal and records the attempt in the caller's behalfMap under
     * "req" and "res", plus "timeout"=1 on a timeout. If the gateway accepts, the withdrawal moves
     * to status 5 with the payout channel id and the time. If it rejects, the gateway message goes
     * into remarkFail and the whole response object is returned as text.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The amount is usdtMoney divided by PLAYER_MONEY_UNIT, times 100, kept as a Double.
            // The signature uses Double's text form, so 1500 becomes "1500.0" in
            // "SN-<order>1500.0<key>".
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()) * 100.0;
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mchNo", ballPayBehalf.getMerchantNo());
            payMap.put("appId", ballPayBehalf.getDocumentNo());
            payMap.put("orderCode", withdrawal.getOrderNo());
            payMap.put("amount", div);
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            payMap.put("accountName", bankCard.getCardName());
            payMap.put("accountNo", bankCard.getCardNumber());
            String signStr = "SN-" + withdrawal.getOrderNo() + div + ballPayBehalf.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);
            payMap.put("sign", s);
            apiLog.info("tongda请求代付数据：{},签名:{}", payMap, s);
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);

            apiLog.info("tongda请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoTda payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTda.class);
            if ("0".equals(payCallBackDto.getCode())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil
                        .newMap("sucmsg", "e64"));
            } else {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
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
            // remarkFail is capped at 250 characters; a null message stays null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(failMessage).build());
        }
        // Reached only after one of the catch blocks; failMessage holds the exception text,
        // truncated only in the generic case.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Applies a payout result notification. States "0" and "1" are skipped, as are withdrawals in
     * status 8 and those that already have a type-12 balance change. After the channel type,
     * whitelist, signature and Redis checks, state "2" sets status 4 and any other state sets
     * status 6. The update records "sys" as operator and the gateway transferId as behalfNo.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoTda payNotice) {
        apiLog.info("tongda代付回调:{}", payNotice);
        if ("0".equals(payNotice.getState()) || "1".equals(payNotice.getState())) {
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMchOrderNo());
        if (withdrawal == null) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout channel must have payType2 40; withdrawals sent through any other channel are
        // left untouched.
        if (ballPayBehalf.getPayType2() != 40) {//支付与回调不匹配
            apiLog.info("tongda代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !(StringUtils.isBlank(ballPayBehalf.getWhiteIp()) || "null".equals(ballPayBehalf.getWhiteIp()) || ballPayBehalf.getWhiteIp().contains(payNotice.getExt_info()))) {//请求白名单限制
            apiLog.info("tongda代付,请求IP限制:{}", payNotice.getExt_info());
            return;
        }
        //校验签名
        String signStr = "SN-" + withdrawal.getOrderNo() + withdrawal.getUsdtMoney() + ballPayBehalf.getPaymentKey();
        // The expected signature is built from the stored order number and usdtMoney, not from
        // amounts carried in the notification.
        String s = PasswordUtil.genMd5(signStr);
        if (!s.equals(payNotice.getSign())) {
            apiLog.info("tongda支付回调:签名失败", payNotice);
            return;
        }
        // Same Redis duplicate guard as the deposit callbacks, sharing the player_pay_callback:
        // key prefix, so a deposit and a payout with the same order number would share one key.
        String key = "player_pay_callback:" + payNotice.getMchOrderNo();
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
        // Status 4 is checked after the guard, so a withdrawal already marked successful is never
        // settled a second time.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("tongda代付回调:重复回调");
            return;
        }
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        if ("2".equals(payNotice.getState())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getTransferId());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Balance and report updates in onWithdrawalSuccess run only when the row was changed and
        // the new status is 4; a status 6 result only updates the withdrawal row.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService,
                    ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }

}
