/*
 * Connects players to the LQ gateway for deposits into the main balance or the safe, and for
 * bank-card payouts of withdrawals. Outgoing deposit and payout requests build a parameter map,
 * sign it with an MD5 over the sorted parameters plus the channel key, post it as JSON and read a
 * code and data back. The three callback methods take the gateway's notices and look up the local
 * order. Before changing any record they check for an existing balance or safe change, a matching
 * channel type, the IP whitelist and the signature, then take a short Redis guard on the order
 * number. All callbacks build that guard key from the same player_pay_callback: prefix, so a
 * deposit and a withdrawal with equal order numbers share one guard.
 */
package com.evredor.ball.service.pay.vdn;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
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
import com.evredor.ball.bean.dto.api.pak.at.PayParamBackDtoAt;
import com.evredor.ball.bean.dto.api.vdn.lq.BehalfCallBackDtoLQ;
import com.evredor.ball.bean.dto.api.vdn.lq.PayCallBackDtoLQ;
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
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * Spring singleton with no per-request fields, so the callbacks rely on Redis and database lookups
 * for duplicate control rather than on instance state.
 */
@Service
public class PlayerPayServiceImplLQ implements IPlayerPayServiceLQ {
    /**
     * Every gateway request, response and callback in this class is logged to the named API_LOG
     * logger rather than a class logger.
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
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId,
                                  BallPaymentManagement payType) {
        // The recharge record is built first but only reaches rechargeEditSuperName once a pay URL
        // comes back, so a failed gateway request never gets that far.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // money.intValue() drops the fraction before the gateway sees it, so a deposit of 150.75
        // is requested as "150".
        String payUrl = requestPayUrl(payType,
                PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl returns an empty string on every failure, including exceptions, so a blank
        // value is the only failure signal here.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        // The same map is stored on the record and returned to the client, so both see the URL
        // under the key UrlAddress.
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The channel's ustdServer field holds the endpoint the deposit request is posted to.
        String url = paymentManagement.getUstdServer();
        try {
            // The amount string is parsed back to a Double and reformatted with
            // BigDecimalUtil.format4; a non-numeric amount throws and ends in the empty result
            // from the catch.
            String amount = BigDecimalUtil.format4(Double.valueOf(payParam.getAmount()));
            // 请求数据
            Map<String, Object> payMap = new HashMap<>();
            // These keys are part of the signed string, so they must match the gateway's field
            // names exactly; renaming one breaks the signature.
            payMap.put("mch_id", paymentManagement.getMerchantNo());
            // 商户订单号
            payMap.put("order_no", payParam.getOrderNo());
            //存款金额
            payMap.put("amount", amount);
            //异步通知地址
            payMap.put("notify_url", paymentManagement.getUstdCallback());
            //接口发送时间
            payMap.put("timestamp", TimeUtil.getNowTimeSec());
            //请求方式
            payMap.put("type", paymentManagement.getPaymentCode());

            // The sign is computed over the sorted parameters with the channel key appended, and
            // is only added to the map afterwards, so it never signs itself.
            String signStr = SignUtil.sortData(payMap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            payMap.put("sign", sign);
            apiLog.info("LQ请求支付数据：{},签名串:{}", payMap, sign);

            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("LQ请求支付地址:{}", response);
            // A null or unparseable response throws here and is turned into an empty result by the
            // catch below.
            PayParamBackDtoAt payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoAt.class);
            // Only the code "200" counts as success; any other code yields an empty URL.
            if (!payCallBackDto.getCode().equals("200")) {
                return "";
            }
            Map<String, Object> data = payCallBackDto.getData();
            // A data map without a url entry throws inside toString and also ends in the empty
            // result through the catch.
            if (data == null || StringUtils.isBlank(data.get("url").toString())) {
                return "";
            }
            return data.get("url").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught.
        return "";
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
                                      BallPaymentManagement payType) {
        // Unlike getPayUrl, this builds a safe-recharge record and persists it with
        // loggerSafeRechargeService.insert below.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId,
                payType);
        // When apiSwitch is set, WowiSignUtil.testRecharge may answer in place of the gateway; a
        // null answer falls through to the real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        String payUrl = requestPayUrl(payType,
                PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The record is inserted only after a URL was obtained, so a blank URL leaves no
        // safe-recharge row.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    @Override
    public String payCallBack(PayCallBackDtoLQ payCallBackDto) {
        apiLog.info("LQ支付回调：{}", payCallBackDto);
        try {
            // Only notices with status 2 are processed; any other status is acknowledged with OK
            // without touching a record.
            if (2 != payCallBackDto.getStatus()) {
                return "OK";
            }
            String orderid = payCallBackDto.getOrder_no();
            // Order numbers starting with SAVDLQ belong to safe recharges and take their own path;
            // all others are main-balance recharges.
            if (orderid.startsWith("SAVDLQ")) {
                return safeRecharge(payCallBackDto, orderid);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(orderid);
            if (payOrder == null) {
                apiLog.info("LQ无法找到支付订单");
                return "OK";
            }
            // An existing balance change of type 1 (order type 1) or 11 (any other type) for this
            // order and player means it was already credited.
            BallBalanceChange byOrderId =
                    ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11,
                            payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's channel must have pay type 84; otherwise the notice is answered with
            // "success" rather than "OK" and ignored.
            if (paymentManagement.getPayType() != 84) {
                apiLog.info("LQ订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // 请求数据
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mch_id", payCallBackDto.getMch_id());
            payMap.put("order_no", payCallBackDto.getOrder_no());
            payMap.put("trade_no", payCallBackDto.getTrade_no());
            payMap.put("amount", payCallBackDto.getAmount());
            payMap.put("act_amount", payCallBackDto.getAct_amount());
            payMap.put("status", payCallBackDto.getStatus());
            payMap.put("timestamp", payCallBackDto.getTimestamp());
            payMap.put("fee", payCallBackDto.getFee());
            payMap.put("payment_time", payCallBackDto.getPayment_time());
            String signStr = SignUtil.sortData(payMap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            // signMatches rejects a missing sign and compares the rest in constant time.
            if (!signMatches(sign, payCallBackDto.getSign())) {
                apiLog.info("LQ支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // A whitelist that is set and not the literal text "null" must contain extInfo as a
            // substring; for example a list "A,B" passes extInfo "B" but rejects "C".
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            // Guard key shared with the safe and payout callbacks, so all three paths serialise on
            // one key per order number.
            String key = "player_pay_callback:" + orderid;
            long o = redisUtil.getExpire(key);
            // An expiry value of -1 or more makes the notice return at once; when it is exactly -1
            // a 3-second expiry is set first so the key cannot block this order forever.
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // Only the first caller to increment gets 1 and continues; concurrent duplicates see 2
            // or more and return, and the key expires after 5 seconds.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // Status 2 or 3 on the loaded order means it is already finished, so the notice stops
            // here even though the guard was taken.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // The actually paid act_amount, not the requested amount, is scaled by
            // PLAYER_MONEY_UNIT; longValue then drops any fraction left after scaling.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAct_amount()),
                    BigDecimalUtil.PLAYER_MONEY_UNIT);
            // The edit carries only id, status 2 and moneyReal, so other columns of the order are
            // left as they are.
            BallLoggerRecharge edit =
                    BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // onIndSuccess receives the edit outcome and the scaled amount, so it can act on
            // whether the status change was saved.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService,
                    loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions are printed and still acknowledged with OK.
        return "OK";
    }

    /**
     * Mirrors the main-balance checks for safe recharges, but looks for a safe change of type 1
     * and finishes through editRe instead of a status edit.
     */
    private String safeRecharge(PayCallBackDtoLQ payCallBackDto, String orderid) throws ParseException, IOException,
            ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(orderid);
        if (payOrder == null) {
            apiLog.info("LQ无法找到支付订单");
            return "OK";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(),
                payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 84) {
            apiLog.info("LQ订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        // 请求数据
        Map<String, Object> payMap = new HashMap<>();
        payMap.put("mch_id", payCallBackDto.getMch_id());
        payMap.put("order_no", payCallBackDto.getOrder_no());
        payMap.put("trade_no", payCallBackDto.getTrade_no());
        payMap.put("amount", payCallBackDto.getAmount());
        payMap.put("act_amount", payCallBackDto.getAct_amount());
        payMap.put("status", payCallBackDto.getStatus());
        payMap.put("timestamp", payCallBackDto.getTimestamp());
        payMap.put("fee", payCallBackDto.getFee());
        payMap.put("payment_time", payCallBackDto.getPayment_time());
        String signStr = SignUtil.sortData(payMap) + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(signStr);
        if (!signMatches(sign, payCallBackDto.getSign())) {
            apiLog.info("LQ支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
        String key = "player_pay_callback:" + orderid;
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
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }
        // Unlike the main path, the raw act_amount string is stored unscaled in moneyParam and
        // editRe is left to apply it.
        payOrder.setMoneyParam(payCallBackDto.getAct_amount());
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }

    /**
     * MessageDigest.isEqual compares without stopping at the first differing byte; a null received
     * sign is always a mismatch, while expected must be non-null.
     */
    private static boolean signMatches(String expected, String actual) {
        return actual != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
                                      BallBankCard bankCard, Map<String, Object> behalfMap) {

        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // usdtMoney is stored in player units, so it is divided by PLAYER_MONEY_UNIT and
            // formatted to two decimals for the gateway.
            String div =
                    BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT));
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mch_id", ballPayBehalf.getMerchantNo());
            payMap.put("order_no", withdrawal.getOrderNo());
            payMap.put("amount", div);
            payMap.put("notify_url", ballPayBehalf.getLocalCallback());
            payMap.put("timestamp", TimeUtil.getNowTimeSec());
            payMap.put("account_name", bankCard.getCardName());
            payMap.put("account", bankCard.getCardNumber());
            Long areaId = ballPayBehalf.getAreaId();
            // The card's bank name is looked up within the channel's area and the first match is
            // used; no match fails with e31 before any request is sent.
            List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
            if (banks == null || banks.isEmpty()) {
                return BaseResponse.failedWithData(103,
                        ResponseMessageUtil.responseMessage("", "e31"));
            }
            BallBank bank = banks.get(0);
            payMap.put("bank_code", bank.getBankCode());
            payMap.put("bank_name", bank.getBankCname());

            // Signed like the deposit request: sorted parameters with the payout channel's key
            // appended, then MD5.
            String s = SignUtil.sortData(payMap) + ballPayBehalf.getPaymentKey();
            s = PasswordUtil.genMd5(s);
            payMap.put("sign", s);
            apiLog.info("LQ请求代付数据：{},签名:{}", payMap, s);
            // behalfMap is supplied by the caller and gets the request before posting, so the
            // caller keeps it even when the post fails.
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("LQ请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoAt payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoAt.class);
            // On code "200" the withdrawal moves to status 5 with this channel's id and the
            // request time, and any earlier failure remark is cleared.
            if (payCallBackDto.getCode().equals("200")) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                                                                 .status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }
            // Any other code keeps the current status and stores only the gateway message as the
            // failure remark.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                                                             .remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
            return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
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
            // The stored remark is cut to 250 characters, so a 300-character message keeps its
            // first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                                                             .remarkFail(failMessage).build());
        }
        // Reached only after one of the catches, with the caught message in brackets.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoLQ payNotice) {
        apiLog.info("LQ代付回调:{}", payNotice);
        // Status 0 notices are ignored without any lookup.
        if (0 == payNotice.getStatus()) {
            return;
        }
        String orderid = payNotice.getOrder_no();
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(orderid);
        if (withdrawal == null) {
            return;
        }
        // A withdrawal already at status 8 is not changed by a payout notice.
        if (withdrawal.getStatus() == 8) {
            return;
        }
        // An existing balance change of type 12 for this order means the payout outcome was
        // already applied.
        BallBalanceChange byOrderId =
                ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout channel recorded on the withdrawal must have payType2 84; otherwise the
        // notice is logged and dropped.
        if (ballPayBehalf.getPayType2() != 84) {
            apiLog.info("LQ代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        // Same substring whitelist rule as the deposit callbacks, with extInfo logged as the
        // request IP when rejected.
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("LQ代付,请求IP限制:{}",
                    payNotice.getExtInfo());
            return;
        }

        // 请求数据
        Map<String, Object> payMap = new HashMap<>();
        payMap.put("mch_id", payNotice.getMch_id());
        payMap.put("order_no", payNotice.getOrder_no());
        payMap.put("trade_no", payNotice.getTrade_no());
        payMap.put("amount", payNotice.getAmount());
        payMap.put("act_amount", payNotice.getAct_amount());
        payMap.put("fee", payNotice.getFee());
        payMap.put("status", payNotice.getStatus());
        payMap.put("payment_time", payNotice.getPayment_time());
        String signStr = SignUtil.sortData(payMap) + ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(signStr);
        if (!signMatches(sign, payNotice.getSign())) {
            apiLog.info("LQ代付回调:签名失败", payNotice);
            return;
        }

        // Same guard key and timings as the deposit callbacks.
        String key = "player_pay_callback:" + orderid;
        long o8 = redisUtil.getExpire(key);
        if (o8 >= -1) {
            if (o8 == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }
        // Status 4 already set means this success was recorded, so a repeated notice stops here.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("LQ代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Status 1 maps to withdrawal status 4; every other non-zero status maps to 6, since 0
        // returned earlier.
        if (1 == payNotice.getStatus()) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // behalfNo is set to the local order number, not the gateway's trade_no.
        edit.setBehalfNo(orderid);
        Boolean res = loggerWithdrawalService.edit(edit);
        // The follow-up runs only when the edit saved and the new status is 4, loading the player
        // and current system config for onWithdrawalSuccess.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService,
                    ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }
}
