/*
 * Implements the player payment flows for one provider: deposit link requests, deposit
 * confirmation callbacks, withdrawal payout requests and payout result callbacks. Outgoing
 * requests and incoming callbacks use the same signing scheme: the string SignUtil.sortData builds
 * from a parameter map, plus "@key=" and the channel's payment key, hashed with MD5. Deposits
 * begin in getPayUrl or getPayUrlSafe, which call requestPayUrl and then save the order record.
 * payCallBack later settles the order, or hands it to safeRecharge when the order number starts
 * with "SATD". Every callback runs its checks in a fixed order and ends with a short-lived Redis
 * key, so only one delivery per order can reach the final edits.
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
import com.evredor.ball.bean.dto.api.egy.td.BehalfCallBackDtoTd;
import com.evredor.ball.bean.dto.api.egy.td.PayCallBackDtoTd;
import com.evredor.ball.bean.dto.api.egy.td.PayParamBackDtoTd;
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
import com.evredor.ball.service.pay.IPlayerPayServiceTd;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
public class PlayerPayServiceImplTd implements IPlayerPayServiceTd {
    /**
     * Requests, responses and callbacks all go to the shared "API_LOG" logger rather than a
     * per-class logger.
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

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The recharge record is built first but only handed to rechargeEditSuperName after a
        // usable URL comes back.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount is cut to a whole number before sending. For example, a money value of 150.75
        // becomes intValue 150 and is sent as "150".
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        // requestPayUrl reports every kind of failure as an empty string, so this one blank check
        // covers all of them.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map goes into the stored record and into the response, so the client and the
        // record carry the same UrlAddress.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // Works like getPayUrl but writes to the safe recharge log. Order numbers for this path
        // must start with "SATD", because payCallBack uses that prefix to route the later callback
        // to safeRecharge.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When apiSwitch is set, WowiSignUtil.testRecharge may answer the request instead of the
        // provider. A null result falls through to the real provider request below.
        if (someConfig.getApiSwitch() != null)  {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The safe recharge record is inserted only after a non-blank URL has been obtained.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    /**
     * Returns the provider's payUrl, or an empty string when anything fails. Failures include an
     * exception, a response code other than "100", a false result flag, or a missing or blank
     * payUrl.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("sid", paymentManagement.getMerchantNo());
            postMap.put("outTradeNo", payParam.getOrderNo());
            postMap.put("amount", payParam.getAmount());
            postMap.put("notifyUrl", paymentManagement.getUstdCallback());
            postMap.put("payType", paymentManagement.getPaymentCode());
            // The sign is computed before it is put into the map, so the map must hold exactly the
            // signed fields at this point. Adding a field after this line would leave it out of
            // the signature.
            String s = SignUtil.sortData(postMap) + "@key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            postMap.put("sign", sign);
            apiLog.info("TD请求支付数据：{},签名串:{}", postMap, sign);
            // The signed map is sent as a JSON body to the channel's UstdServer address. The
            // callback address sent in notifyUrl is where payCallBack will later be reached.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("TD请求支付地址:{}", response);
            // A response that does not parse, or that has a null result or data, throws here. The
            // catch below turns that into the empty-string return.
            PayParamBackDtoTd payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTd.class);
            if (!"100".equals(payCallBackDto.getCode()) || !payCallBackDto.getResult()) {
                return "";
            }
            Object data = payCallBackDto.getData().get("payUrl");
            if (data == null || StringUtils.isBlank(data.toString())) {
                return "";
            }
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs the checks in this order: the status code, routing to safeRecharge, the order lookup,
     * an existing balance change, the channel type, the signature, the IP whitelist, the Redis
     * key, and the order status. Only then is the order marked paid. Every exit, including
     * exceptions, returns an acknowledgement string.
     */
    @Override
    public String payCallBack(PayCallBackDtoTd payCallBackDto) {
        apiLog.info("TD支付回调：{}", payCallBackDto);
        try {
            // Callbacks that do not report code "100" are acknowledged without touching the order.
            if (!"100".equals(payCallBackDto.getCode())) {
                return "OK";
            }

            // Safe-recharge orders are told apart only by this prefix on the order number sent
            // back.
            if (payCallBackDto.getUserOrderNo().startsWith("SATD")) {
                //安全充值
                return this.safeRecharge(payCallBackDto);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getUserOrderNo());
            if (payOrder == null) {
                apiLog.info("TD无法找到支付订单");
                return "OK";
            }
            // 查询是否重复回调
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            // The balance change type depends on the order type. For example, an order of type 1
            // is looked up as change type 1, and any other type is looked up as 11. A match means
            // this order was already credited.
            if (byOrderId != null) {
                //重复回调,随便返回什么都可以
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment channel must be of type 50 for this handler. Orders created
            // through another channel are rejected even if their signature is valid.
            if (paymentManagement.getPayType() != 50) {
                apiLog.info("TD订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // Only these six callback fields are signed. Other fields in the callback, such as
            // extInfo, are not covered by the signature.
            Map<String, Object> data = new HashMap<>();
            data.put("msg", payCallBackDto.getMsg());
            data.put("code", payCallBackDto.getCode());
            data.put("orderNo", payCallBackDto.getOrderNo());
            data.put("utr", payCallBackDto.getUtr());
            data.put("userOrderNo", payCallBackDto.getUserOrderNo());
            data.put("payAmount", payCallBackDto.getPayAmount());

            String s1 = SignUtil.sortData(data);
            String s = s1 + "@key=" + paymentManagement.getPaymentKey();
            String s2 = PasswordUtil.genMd5(s);
            // The signature is computed with the key of the channel the order was created on, not
            // with a key chosen by the callback.
            if (!signMatches(s2, payCallBackDto.getSign())) {
                apiLog.info("TD支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // The whitelist is skipped when it is blank or holds the literal text "null".
            // Otherwise extInfo must occur somewhere inside the whitelist string.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            String key = "player_pay_callback:" + payCallBackDto.getUserOrderNo();
            // Any expiry value of -1 or above means another delivery for this order already holds
            // the key, so this one stops. A value of -1 (a key with no expiry) is given a 3-second
            // expiry so it cannot block the order forever.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // If two deliveries both got past the expiry check, the increment lets only the first
            // one (count 1) continue. The 5-second expiry then releases the key.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1L) {
                return "OK";
            }

            // Orders already in status 2 or 3 are not settled again. This catches repeats that
            // arrive after the Redis key has expired.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The amount the provider reports, not the requested amount, becomes moneyReal after
            // scaling by PLAYER_MONEY_UNIT. The record is saved with status 2.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getPayAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            // 完成
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The result of the edit is passed along, so the follow-up steps in onIndSuccess can
            // depend on whether the status update actually happened.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            // Exceptions are swallowed and still acknowledged with "OK". A failed callback is
            // therefore not answered with an error.
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Returns false when either value is null. Otherwise it compares the UTF-8 bytes with
     * MessageDigest.isEqual, which checks every byte instead of stopping at the first difference.
     * The comparison is case-sensitive, so the provider's sign must match the exact case genMd5
     * produces.
     */
    private static boolean signMatches(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Repeats payCallBack's checks against the safe recharge and safe change records. Unlike
     * payCallBack, it throws its checked exceptions up to the caller's catch.
     */
    private String safeRecharge(PayCallBackDtoTd payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getUserOrderNo());
        if (payOrder == null) {
            apiLog.info("TD无法找到支付订单");
            return "OK";
        }
        // 查询是否重复回调
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        // Safe changes are always looked up with type 1, whatever the order type.
        if (byOrderId != null) {
            //重复回调,随便返回什么都可以
            return "OK";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 50) {
            apiLog.info("TD订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        Map<String, Object> data = new HashMap<>();
        data.put("msg", payCallBackDto.getMsg());
        data.put("code", payCallBackDto.getCode());
        data.put("orderNo", payCallBackDto.getOrderNo());
        data.put("utr", payCallBackDto.getUtr());
        data.put("userOrderNo", payCallBackDto.getUserOrderNo());
        data.put("payAmount", payCallBackDto.getPayAmount());

        // The signed fields and the key source are the same as in payCallBack.
        String s1 = SignUtil.sortData(data);
        String s = s1 + "@key=" + paymentManagement.getPaymentKey();
        String s2 = PasswordUtil.genMd5(s);
        if (!signMatches(s2, payCallBackDto.getSign())) {
            apiLog.info("TD支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
        // This uses the same key prefix as payCallBack, so a normal order and a safe order with
        // the same order number would share one key.
        String key = "player_pay_callback:" + payCallBackDto.getUserOrderNo();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1L) {
            return "OK";
        }

        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }

        // The provider's amount string is stored unchanged, with no scaling. editRe receives the
        // order with that amount already set.
        payOrder.setMoneyParam(payCallBackDto.getPayAmount());

        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }

    /**
     * Sends one withdrawal to the payout provider and records what was sent and received in
     * behalfMap. That map holds "req", "res" and, on a network timeout, "timeout"=1, for the
     * caller to inspect.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // Stored amounts are in player money units, so the stored value is divided by
            // PLAYER_MONEY_UNIT to get the amount sent in the request.
            Double divd = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("sid", ballPayBehalf.getMerchantNo());
            postMap.put("outTradeNo", withdrawal.getOrderNo());
            postMap.put("amount", divd.toString());
            postMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            postMap.put("accountNo", bankCard.getCardNumber());
            postMap.put("accountName", bankCard.getCardName());
            postMap.put("bankName", bankCard.getBankName());
            // The ifsc and mobile values are fixed strings, not taken from the bank card. They are
            // still part of the signed map.
            postMap.put("ifsc", "12345678901");
            postMap.put("mobile", "9000000000");
            String s = SignUtil.sortData(postMap) + "@key=" + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            postMap.put("sign", sign);
            apiLog.info("TD请求代付数据：{},签名:{}", postMap, sign);
            // The request map is stored before sending, so the caller keeps it even if the POST
            // throws.
            behalfMap.put("req", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));

            apiLog.info("TD请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoTd payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTd.class);
            // When the provider accepts, the withdrawal moves to status 5 and records which payout
            // channel and when. Later, behalfCallBack uses behalfId to find the signing key.
            if ("100".equals(payCallBackDto.getCode()) && payCallBackDto.getResult()) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                behalfMap.put("res", response);
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // When the provider rejects, only remarkFail is updated with the provider's
                // message. The status is left unchanged.
                behalfMap.put("res", response);
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // On a network timeout, the request may or may not have reached the provider. So
            // timeout is flagged for the caller, and the withdrawal record is not written here.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            // Errors other than timeouts, including a response that does not parse, are written to
            // remarkFail. Both timeout paths and this one end with the error response at the
            // bottom.
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();

            // The message is cut to 250 characters before it is stored. For example, a
            // 300-character message keeps its first 250 characters.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Settles a payout result. It returns silently at every check and only changes the withdrawal
     * once all checks pass and this delivery holds the Redis key.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoTd payNotice) {
        apiLog.info("TD代付回调:{}", payNotice);
        // The provider's userTikuanNo is the order number that behalfRequest sent as outTradeNo.
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getUserTikuanNo());
        if (withdrawal == null) {
            return;
        }

        // Withdrawals already in status 8 are ignored.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        //查询余额变更是否存在
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        // An existing balance change of type 12 for this withdrawal means it was already settled.
        if (byOrderId != null) {
            return;
        }

        // The signing key comes from the payout channel saved on the withdrawal by behalfRequest,
        // and that channel must be of payType2 50.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf.getPayType2() != 50) {
            apiLog.info("TD代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        // The same whitelist rule as for deposits applies: a blank value or the text "null" turns
        // the check off.
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("TD代付,请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("msg", payNotice.getMsg());
        data.put("code", payNotice.getCode());
        data.put("tikuanNo", payNotice.getTikuanNo());
        data.put("userTikuanNo", payNotice.getUserTikuanNo());
        data.put("payAmount", payNotice.getPayAmount());

        // The signed field set here is different from the one used for deposit callbacks. It uses
        // tikuanNo and userTikuanNo instead of the deposit order fields.
        String s1 = SignUtil.sortData(data);
        String s = s1 + "@key=" + ballPayBehalf.getPaymentKey();
        String s2 = PasswordUtil.genMd5(s);

        if (!signMatches(s2, payNotice.getSign())) {
            apiLog.info("TD支付回调:签名失败", payNotice);
            return;
        }

        // This uses the same one-delivery-at-a-time Redis scheme as payCallBack, keyed by the
        // withdrawal order number.
        String key = "player_pay_callback:" + payNotice.getUserTikuanNo();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1L) {
            return;
        }

        if (withdrawal.getStatus() == 4) {
            //状态已经是成功,无需变更
            apiLog.info("TD代付回调:重复回调");
            return;
        }
        // Only the changed fields are set on a new object. The status is decided below, and the
        // edit is marked as made by "sys".
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        // Code "100" gives status 4. Any other code gives status 6, so a failed payout is recorded
        // even though no money moves here.
        if ("100".equals(payNotice.getCode())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getTikuanNo());
        Boolean res = loggerWithdrawalService.edit(edit);

        // The money-side work in onWithdrawalSuccess runs only if the status edit succeeded and
        // the new status is 4. A failure outcome (status 6) triggers nothing further in this
        // method.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,
                    player,
                    ballPlayerService,
                    ballBalanceChangeService,
                    bankCardService,
                    basePlayerService,
                    ballPlayerReportService,
                    ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(),
                    loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }

}
