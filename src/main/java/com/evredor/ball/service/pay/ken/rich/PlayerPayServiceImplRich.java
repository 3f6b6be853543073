/*
 * Builds signed deposit and payout requests for one payment gateway and handles its signed
 * notifications. getPayUrl and getPayUrlSafe prepare a normal or a safe-box recharge record,
 * obtain a payment URL through requestPayUrl, and store or return it. payCallBack checks deposit
 * notifications and marks the order paid; order numbers starting with "SAKH" go to safeRecharge
 * instead. behalfRequest submits a withdrawal payout, and behalfCallBack applies its result. Every
 * request and notification is signed the same way: the values sorted by SignUtil.sortDataValue,
 * then the channel key appended, then an upper-case MD5. All three notification paths share one
 * Redis key prefix per order number, so the same order is handled at most once in any five-second
 * window.
 */
package com.evredor.ball.service.pay.ken.rich;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBank;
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
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplRich implements IPlayerPayServiceRich {
    /**
     * Request and notification traffic goes to the named "API_LOG" logger rather than to a logger
     * for this class.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Resource
    IBallVipService vipService;
    @Autowired
    PlayerServiceImpl playerService;
    /**
     * Used only for the per-order callback gate. That gate uses the key "player_pay_callback:"
     * plus the order number for deposits, safe-box deposits and withdrawals alike.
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
    //获取支付链接
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The record is built up front but saved only after a URL is obtained, so a failed gateway
        // call leaves no recharge row behind.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // The amount sent is money truncated to a whole number by intValue, so 99.9 becomes "99".
        // The recorded amount comes from the original money passed to getBallLoggerRecharge.
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl turns every failure into an empty string, so this one check covers a bad
        // HTTP call, a non-200 code and a missing URL.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The record is persisted here, together with the URL map, before the map is returned to
        // the player.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }
    //获取支付链接
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The safe-box variant builds a BallLoggerSafeRecharge and stores it directly through
        // loggerSafeRechargeService instead of through playerService.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId,
                payType);

        // When any API switch value is set, WowiSignUtil.testRecharge may answer the request
        // itself. In that case the gateway is never called. A null result falls through to the
        // real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // The amount is truncated to an int the same way as in getPayUrl.
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The returned response depends on insert filling in the generated id. A build with no id
        // after the insert is reported as the same URL error as a failed gateway call.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }


    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The gateway endpoint is read from the channel's ustdServer field and used for normal and
        // safe-box deposits alike.
        String url = paymentManagement.getUstdServer();
        try {
            // A LinkedHashMap keeps the JSON fields in insertion order, with platSign added last
            // after signing.
            Map<String, String> payMap = new LinkedHashMap<>();
            // The whole-number string from the callers is parsed back to a double and reformatted
            // by BigDecimalUtil.format2 before it is signed.
            String mul = BigDecimalUtil.format2(Double.parseDouble(payParam.getAmount()));
            payMap.put("applyMoney", mul);
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            payMap.put("businessNumber", paymentManagement.getMerchantNo());
            payMap.put("businessOrder", payParam.getOrderNo());
            // The signature covers only the four fields present at this point. platSign is added
            // after hashing, so it is never part of its own input.
            String signstr = SignUtil.sortDataValue(payMap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signstr).toUpperCase();
            payMap.put("platSign", sign);

            apiLog.info("RICH请求支付数据：{},签名串:{}", payMap, sign);

            // Any I/O or parse error falls through to the catch, which prints the trace and
            // returns the empty string.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("RICH请求支付地址:{}", response);

            RichPayResponse payCallBackDto = JsonUtil.fromJson(response, RichPayResponse.class);
            // Only code 200 counts as success, and any other code yields "". Because getCode is
            // compared with != against an int, a body with no code would fail on unboxing and also
            // end in "".
            if (payCallBackDto.getCode() != 200) {
                return "";
            }

            Map dmap = payCallBackDto.getData();
            Object payUrl = dmap.get("paymentUrl");
            // The URL is read from data.paymentUrl. Null, empty or whitespace values are all
            // treated as a failure.
            if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            return payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string is the single failure signal for both callers. No exception ever reaches
        // them.
        return "";
    }

    @Override
    public String payCallBack(RichPayCallback payCallBackDto) {
        // Each step below returns a plain acknowledgement string: "OK" on most exits, and
        // "success" when the channel type or the signature does not match.
        apiLog.info("RICH支付回调：{}:{}", payCallBackDto);

        try {
//          00代表支付成功，其余都是失败
            if (!"00".equals(payCallBackDto.getStatus())) {
                // Any status other than "00" is acknowledged and ignored. Failed deposits
                // therefore leave the order untouched, and the signature is not checked for them.
                return "OK";
            }

            // Order numbers with the "SAKH" prefix belong to safe-box recharges and are looked up
            // in the safe-box log instead.
            if (payCallBackDto.getBusinessOrder().startsWith("SAKH")) {
                return safeRecharge(payCallBackDto);
            }
            // An unknown order number is acknowledged with "OK" and nothing else changes.
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getBusinessOrder());
            if (payOrder == null) {
                apiLog.info("RICH无法找到支付订单");
                return "OK";
            }
            /*
            先查回调日志
            */
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            // The balance-change type looked up is 1 when the order type is 1 and 11 otherwise. An
            // existing row means the credit was already applied, so the callback stops here.
            if (byOrderId != null) {
                return "OK";
            }
            // The channel comes from the order's payId, not from the notification. Its key and
            // whitelist therefore belong to the channel the order was created on.
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            /*
            校验支付
            */
            if (paymentManagement.getPayType() != 90) {
                // Only orders created on a channel with payType 90 are handled here. Others get
                // "success" without any change.
                apiLog.info("RICH订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // These twelve notification fields form the deposit signature input. Adding or
            // dropping one changes the hash and makes every callback fail verification.
            Map dmap = new HashMap();
            dmap.put("status", payCallBackDto.getStatus());
            dmap.put("businessNumber", payCallBackDto.getBusinessNumber());
            dmap.put("businessOrder", payCallBackDto.getBusinessOrder());
            dmap.put("payType", payCallBackDto.getPayType());
            dmap.put("dateTime", payCallBackDto.getDateTime());
            dmap.put("orderNum", payCallBackDto.getOrderNum());
            dmap.put("applyMoney", payCallBackDto.getApplyMoney());
            dmap.put("actualMoney", payCallBackDto.getActualMoney());
            dmap.put("payFee", payCallBackDto.getPayFee());
            dmap.put("msg", payCallBackDto.getMsg());
            dmap.put("settlement", payCallBackDto.getSettlement());
            dmap.put("settlementTime", payCallBackDto.getSettlementTime());

            // The signature is built as in requestPayUrl: the sorted values, then the channel
            // payment key, then an upper-case MD5.
            String signstr = SignUtil.sortDataValue(dmap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signstr).toUpperCase();
            // The comparison is case-sensitive here, whereas behalfCallBack uses equalsIgnoreCase.
            if (!sign.equals(payCallBackDto.getPlatSign())) {
                apiLog.info("RICH支付回调:签名失败", payCallBackDto);
                return "success";
            }

            /*
             * IP白名单限制
             */
            boolean ipInclude = !StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo());
            if (ipInclude) return "OK";
            /*
            5秒只有允许一次
            */
            String key = "player_pay_callback:" + payCallBackDto.getBusinessOrder();
            // getExpire reports the key's remaining lifetime. The branch below treats any value of
            // -1 or more as meaning the key already exists.
            long o = redisUtil.getExpire(key);
            // An existing key means another callback for this order ran within the window, so this
            // one is dropped.
            if (o >= -1L) {
                // A key left without an expiry (-1) gets a 3-second one. Without it, the key would
                // block every later callback for the order indefinitely.
                if (o == -1L) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // The increment and a fresh 5-second expiry act as a lock. If two callbacks both saw
            // no key, only the one that reads 1 goes on.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            // A count of 2 or more means a concurrent callback took the lock first.
            if (incr > 1L) {
                return "OK";
            }

            /*
            防重处理
            */
            if (payOrder.getStatus() == 2
                    || payOrder.getStatus() == 3) {
                // Status 2 or 3 means the order is already settled, so the credit must not be
                // applied twice. The order was read before the Redis gate and may be slightly
                // stale, which the balance-change lookup above also guards against.
                return "OK";
            }

            // The paid amount comes from actualMoney, not applyMoney, and is scaled by
            // PLAYER_MONEY_UNIT. longValue then drops any fraction when the amount is stored.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getActualMoney()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            // The edit updates only the id, the status (2) and the credited amount.
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);

            // onIndSuccess receives editRes, so it can tell whether the status update succeeded.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);

            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Mirrors the deposit path in payCallBack for safe-box orders. It uses balance-change type 1
     * in the safe-change table and hands crediting to editRe.
     */
    private String safeRecharge(RichPayCallback payCallBackDto) throws Exception {
        /*
        保险箱
         */
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getBusinessOrder());
        // An unknown safe-box order is acknowledged and ignored.
        if (payOrder == null) {
            apiLog.info("RICH无法找到支付订单");
            return "OK";
        }
        /*
        先查回调日志
        */
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        // An existing safe-change row for this order and player means the credit was already
        // applied.
        if (byOrderId != null) {
            return "OK";
        }
        // The channel is read from the order's payId, so the key and whitelist are those of the
        // original channel.
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        /*
        校验支付
        */
        if (paymentManagement.getPayType() != 90) {
            apiLog.info("RICH订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        // The field set matches payCallBack. HashMap order does not matter, since sortDataValue
        // fixes the order before hashing.
        Map dmap = new HashMap();
        dmap.put("status", payCallBackDto.getStatus());
        dmap.put("businessNumber", payCallBackDto.getBusinessNumber());
        dmap.put("businessOrder", payCallBackDto.getBusinessOrder());
        dmap.put("payType", payCallBackDto.getPayType());
        dmap.put("orderNum", payCallBackDto.getOrderNum());
        dmap.put("dateTime", payCallBackDto.getDateTime());
        dmap.put("applyMoney", payCallBackDto.getApplyMoney());
        dmap.put("actualMoney", payCallBackDto.getActualMoney());
        dmap.put("payFee", payCallBackDto.getPayFee());
        dmap.put("msg", payCallBackDto.getMsg());
        dmap.put("settlement", payCallBackDto.getSettlement());
        dmap.put("settlementTime", payCallBackDto.getSettlementTime());

        String signstr = SignUtil.sortDataValue(dmap) + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(signstr).toUpperCase();
        if (!sign.equals(payCallBackDto.getPlatSign())) {
            apiLog.info("RICH支付回调:签名失败", payCallBackDto);
            return "success";
        }

            /*
             * IP白名单限制
             */
        boolean ipInclude = !StringUtils.isBlank(paymentManagement.getWhiteIp()) &&
                !"null".equals(paymentManagement.getWhiteIp()) &&
                !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo());
        // The same substring whitelist test as in payCallBack. A rejected callback still receives
        // "OK".
        if (ipInclude) return "OK";
        /*
        5秒只有允许一次
        */
        String key = "player_pay_callback:" + payCallBackDto.getBusinessOrder();
        // This path shares the "player_pay_callback:" key space with normal deposits and
        // withdrawals, keyed only by order number.
        long o = redisUtil.getExpire(key);
        if (o >= -1L) {
            if (o == -1L) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        // The increment and the 5-second expiry let only the first of any concurrent callbacks
        // continue.
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1L) {
            return "OK";
        }

        /*
        防重处理
        */
        if (payOrder.getStatus() == 2
                || payOrder.getStatus() == 3) {
            // Status 2 or 3 marks a settled safe-box order, and it is not credited again.
            return "OK";
        }

        // The reported actualMoney is stored on the order as a string parameter. editRe then
        // applies it, so no scaling by PLAYER_MONEY_UNIT happens here.
        payOrder.setMoneyParam(payCallBackDto.getActualMoney());
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // The payout endpoint comes from the BallPayBehalf channel, not from a
        // BallPaymentManagement record.
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // usdtMoney is stored in player money units and divided by PLAYER_MONEY_UNIT before
            // formatting. A stored 10000 with a unit of 100 would be sent as 100.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT));
            /*
             * 请求参数
             */
            Map<String, Object> payMap = new LinkedHashMap<>();
            // Insertion order is kept, but signing uses the sorted values, so this order affects
            // only the JSON layout.
            payMap.put("applyMoney", div);
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            payMap.put("businessNumber", ballPayBehalf.getMerchantNo());
            payMap.put("businessOrder", withdrawal.getOrderNo());
            payMap.put("name", bankCard.getCardName());
            payMap.put("number", bankCard.getCardNumber());
            /*
            USDT支付
            */
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                // Cards with areaType -1 use the fixed payType code "63902" and skip the bank
                // lookup.
                payMap.put("payType", "63902");
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                // Other cards are matched by bank name within the channel's area. The first
                // match's bankCode becomes payType.
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    // A card whose bank is not configured fails before any request is sent, and
                    // the withdrawal record is left unchanged.
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                payMap.put("payType", bank.getBankCode());
            }

            /*
             * 签名串
             */
            String signstr = SignUtil.sortDataValue(payMap) + ballPayBehalf.getPaymentKey();
            // The signature covers the seven fields, platSign excluded, plus the behalf channel's
            // payment key.
            String sign = PasswordUtil.genMd5(signstr).toUpperCase();
            payMap.put("platSign", sign);

            apiLog.info("RICH请求代付数据：{},签名:{}", payMap, sign);

            // The response text is recorded in behalfMap under "res", so the caller can see the
            // raw reply even when parsing fails afterwards.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("RICH请求代付:{}:{}", response, withdrawal.getOrderNo());
            behalfMap.put("res", response);
            RichBehalfResponse payCallBackDto = JsonUtil.fromJson(response, RichBehalfResponse.class);
            // Code 200 moves the withdrawal to status 5. It keeps the USDT amount and rate, clears
            // remarkFail, and records the behalf channel id and time, which behalfCallBack later
            // uses to find the channel.
            if (payCallBackDto.getCode() == 200) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // A non-200 reply stores only the gateway message as remarkFail and leaves the
                // status as it was. The failure response carries the parsed object's string form.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // A ResourceAccessException sets the timeout flag and the message in behalfMap, but
            // does not touch the withdrawal record. The caller decides what a timeout means for
            // the order.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            // A SocketTimeoutException is handled the same way as ResourceAccessException: flagged
            // as a timeout and the record left unchanged.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // Any other error is cut to 250 characters before it is saved as remarkFail. A null
            // message stays null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only from the catch blocks. The message shows the exception text, or "null" when
        // there was none.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(RichPayCallback payNotice) {
        apiLog.info("RICH代付回调:{}:{}", payNotice);

        // The payout is matched by businessOrder against withdrawal order numbers. Unknown orders
        // are ignored silently.
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getBusinessOrder());
        if (withdrawal == null) {
            return;
        }

        // A withdrawal in status 8 is left alone, and callbacks for it are ignored.
        if (withdrawal.getStatus() == 8) {
            return;
        }
        /*
        先查回调日志
        */
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        // Balance-change type 12 marks an already settled payout for this order and player, so a
        // repeat callback stops here.
        if (byOrderId != null) {
            return;
        }

        // The channel is the one recorded by behalfRequest on success, so a withdrawal never
        // submitted through it has no matching behalfId.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

        // Only payouts on a channel with payType2 90 are processed. The notification is dropped
        // otherwise.
        if (ballPayBehalf.getPayType2() != 90) {
            apiLog.info("RICH代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("RICH代付请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        // The payout signature uses nine fields and leaves out actualMoney, settlement and
        // settlementTime, unlike the deposit signature.
        Map dmap = new HashMap();
        dmap.put("status", payNotice.getStatus());
        dmap.put("businessNumber", payNotice.getBusinessNumber());
        dmap.put("businessOrder", payNotice.getBusinessOrder());
        dmap.put("payType", payNotice.getPayType());
        dmap.put("orderNum", payNotice.getOrderNum());
        dmap.put("dateTime", payNotice.getDateTime());
        dmap.put("applyMoney", payNotice.getApplyMoney());
        dmap.put("payFee", payNotice.getPayFee());
        dmap.put("msg", payNotice.getMsg());

        String signstr = SignUtil.sortDataValue(dmap) + ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(signstr).toUpperCase();
        // The comparison ignores case, unlike the deposit callbacks.
        if (!sign.equalsIgnoreCase(payNotice.getPlatSign())) {
            apiLog.info("RICH代付回调:签名失败", payNotice);
            return;
        }
        // The same five-second per-order gate as the deposit callbacks, under the shared key
        // prefix.
        String key = "player_pay_callback:" + payNotice.getBusinessOrder();
        long o9 = redisUtil.getExpire(key);
        if (o9 >= -1L) {
            if (o9 == -1L) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1L) {
            return;
        }
        /*
         * 重复回调
         */
        if (withdrawal.getStatus() == 4) {
            // Status 4 is the success state set below, so a withdrawal already in it is never
            // processed twice.
            apiLog.info("RICH 代付回调:重复回调");
            return;
        }
        // Only the fields set below change on the record: operator "sys", update time, status and
        // the gateway order number.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        /*
        00都是成功，其他都是失败
        */
        if ("00".equals(payNotice.getStatus())) {
            // "00" maps to status 4 (success), and any other status maps to 6. A failure here
            // still updates the record but triggers no follow-up.
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }

        edit.setBehalfNo(payNotice.getOrderNum());
        Boolean res = loggerWithdrawalService.edit(edit);
        // onWithdrawalSuccess runs only when the update succeeded and the new status is 4. It
        // receives the withdrawal as read before the edit, along with the player and the current
        // system config.
        if(res && edit.getStatus()==4){
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player,ballPlayerService,ballBalanceChangeService,bankCardService,basePlayerService,ballPlayerReportService,ballPlayerGroupReportService,systemConfigService.getSystemConfig(),loggerCalendarService,ballWithdrawalRiskService);
        }
    }


}
