/*
 * Connects the LAME channel for three flows: recharges (getPayUrl, getPayUrlSafe and
 * requestPayUrl), recharge notices (payCallBack and safeRecharge), and payouts of withdrawals
 * through the channel (behalfRequest and behalfCallBack). Every outgoing request and every checked
 * notice is signed with LameSign.encrypt over the sorted fields plus "&key=" and the payment key.
 * Payments use the payment row's private key as the third argument, and payouts use the behalf
 * row's document number. A notice must pass the order lookup, already-settled checks, channel type
 * 28, the signature, an optional IP whitelist and a Redis lock before any record changes.
 * Recharges are credited through PlayerPayServiceImplXD.onIndSuccess, and paid-out withdrawals
 * finish through BallPayBehalfServiceImpl.onWithdrawalSuccess.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.lame.BehalfCallBackDtoLame;
import com.evredor.ball.bean.dto.api.ind.lame.LameSign;
import com.evredor.ball.bean.dto.api.ind.lame.PayCallBackDtoLame;
import com.evredor.ball.bean.dto.api.ind.lame.PayParamBackDtoLame;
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
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceLAME;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;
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
public class PlayerPayServiceImplLAME implements IPlayerPayServiceLAME {
    /**
     * All channel traffic and notices are logged under the named logger API_LOG.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    PlayerServiceImpl playerService;
    /**
     * Holds the per-order counters that keep recharge and payout notices from being applied twice.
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
    IBallPlayerGroupReportService ballPlayerGroupReportService;
    /**
     * Stores and settles safe-box recharge records, used for orders starting with SALAME.
     */
    @Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    /**
     * The record is built first and saved by rechargeEditSuperName only when a non-blank link has
     * come back.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // Only the order number and the amount truncated to whole units are passed; 250.9 becomes
        // "250".
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl))
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);

        return BaseResponse.successWithData(map);
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // Any non-null apiSwitch lets WowiSignUtil.testRecharge answer instead of the channel; a
        // null answer from it falls through to the real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) return map;
        }
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl))
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The insert is expected to set the record's id, and a null id afterwards is reported with
        // the same 103 error as a missing link.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    /**
     * Returns the txnPayLink from the channel's answer, or an empty string on any refusal or
     * error.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {

        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("authNo", paymentManagement.getMerchantNo());
            payMap.put("outTxnNo", payParam.getOrderNo());
            // The whole-unit amount string is parsed back to a double and formatted by
            // BigDecimalUtil.format2 before sending.
            payMap.put("txnAmount", BigDecimalUtil.format2(Double.valueOf(payParam.getAmount())));
            payMap.put("txnCbUrl", paymentManagement.getUstdCallback());
            // The email and name are random values built by the UUIDUtil and TimeUtil helpers for
            // each request, and the mobile is a fixed value, so no player data goes into these
            // fields.
            payMap.put("txnEmail", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(4, 6)).toLowerCase() + "@gmail.com");
            payMap.put("txnExtend", "txnExtend");
            payMap.put("txnMobile", "919000000001");
            payMap.put("txnName", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(8, 12)));
            payMap.put("txnType", "UPI");

            // signStr is kept without the key, so the log line below shows the sorted fields only.
            String signStr = SignUtil.sortData(payMap);

            // The string actually signed has "&key=" and the payment key appended, and
            // LameSign.encrypt is given both the payment key and the payment row's private key.
            payMap.put("sign", LameSign.encrypt(signStr + "&key=" + paymentManagement.getPaymentKey(), paymentManagement.getPaymentKey(), paymentManagement.getPrivateKey()));
            apiLog.info("LAME请求支付数据：{},签名串:{}", payMap, signStr);
            // 请求支付平台获取链接
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("LAME请求支付地址:{}", response);
            PayParamBackDtoLame payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoLame.class);
            // Only the code "0000" counts as accepted.
            if (!"0000".equals(payCallBackDto.getCode())) {
                return "";
            }
            Object data = payCallBackDto.getData();
            // data must be a map holding a non-blank txnPayLink; any other shape yields an empty
            // link.
            if (!(data instanceof Map)) return "";
            Map<String, Object> result = (Map<String, Object>) data;
            Object link = result.get("txnPayLink");
            if (link == null) return "";
            if (StringUtils.isBlank(link.toString())) return "";

            return link.toString();
        } catch (Exception e) {
            // Any failure, including a null or unparseable answer, falls through to the
            // empty-string return.
            e.printStackTrace();

        }
        return "";
    }

    /**
     * Answers "OK" on most paths but "success" when the channel type or the signature does not
     * match; exceptions are also answered "OK".
     */
    @Override
    public String payCallBack(PayCallBackDtoLame payCallBackDto) {
        apiLog.info("LAME支付回调：{}", payCallBackDto);
        try {
            // Only payStatus "SUCCESS" is processed; every other status is acknowledged with no
            // change.
            if (!"SUCCESS".equals(payCallBackDto.getPayStatus())) {
                return "OK";
            }
            // Order numbers starting with SALAME are safe-box orders and are settled by
            // safeRecharge.
            if (payCallBackDto.getOutTxnNo().startsWith("SALAME")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOutTxnNo());
            if (payOrder == null) {
                apiLog.info("LAME无法找到支付订单");
                return "OK";//无法找到订单
            }

            // The balance-change type is 1 for orders of type 1 and 11 otherwise; a change already
            // on record means the order was credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) return "OK";


            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment row must be of pay type 28.
            if (paymentManagement.getPayType() != 28) {
                apiLog.info("LAME订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // These eight fields make up the sign base; sign and extInfo are left out.
            Map<String, Object> data = new HashMap<>();
            data.put("txnNo", payCallBackDto.getTxnNo());
            data.put("utrNo", payCallBackDto.getUtrNo());
            data.put("authNo", payCallBackDto.getAuthNo());
            data.put("txnAmount", payCallBackDto.getTxnAmount());
            data.put("txnFinalAmount", payCallBackDto.getTxnFinalAmount());
            data.put("outTxnNo", payCallBackDto.getOutTxnNo());
            data.put("payStatus", payCallBackDto.getPayStatus());
            data.put("txnExtend", payCallBackDto.getTxnExtend());
            String signStr = SignUtil.sortData(data);
            signStr = signStr + "&key=" + paymentManagement.getPaymentKey();
            // The signature is rebuilt with the same encrypt call and key pair as the outgoing
            // request, and must equal the notice's sign exactly.
            String sign = LameSign.encrypt(signStr, paymentManagement.getPaymentKey(), paymentManagement.getPrivateKey());
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("LAME支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // The check is skipped when the whitelist is blank or the literal "null"; otherwise
            // the whitelist text must contain extInfo.
            if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            String key = "player_pay_callback:" + payCallBackDto.getOutTxnNo();
            // A ttl of -1 or above is taken to mean another notice holds the key; -1 (no expiry)
            // is given 3 seconds so the key cannot block the order for ever.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) redisUtil.expire(key, 3);
                return "OK";
            }

            // Only the first increment, which returns 1, goes on, and the key expires after 5
            // seconds.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // Orders already in status 2 or 3 are not settled again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The credit uses txnFinalAmount, not txnAmount, times PLAYER_MONEY_UNIT; with a unit
            // of U, 99.5 becomes 99.5×U, cut to a long by longValue below.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getTxnFinalAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());//实际金额
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();

            boolean editRes = loggerRechargeService.edit(edit);
            // The edit's outcome is passed along so onIndSuccess can act on whether status 2 was
            // actually stored.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Applies payCallBack's checks to the safe-box tables and hands the unscaled txnFinalAmount
     * string to editRe for crediting.
     */
    private String safeRecharge(PayCallBackDtoLame payCallBackDto) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOutTxnNo());
            if (payOrder == null) {
                apiLog.info("LAME无法找到支付订单");
                return "OK";//无法找到订单
            }
            // Safe-box changes are always looked up with type 1; an existing one means the order
            // is done.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) return "OK";
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 28) {
                apiLog.info("LAME订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            Map<String, Object> data = new HashMap<>();
            data.put("txnNo", payCallBackDto.getTxnNo());
            data.put("utrNo", payCallBackDto.getUtrNo());
            data.put("authNo", payCallBackDto.getAuthNo());
            data.put("txnAmount", payCallBackDto.getTxnAmount());
            data.put("txnFinalAmount", payCallBackDto.getTxnFinalAmount());
            data.put("outTxnNo", payCallBackDto.getOutTxnNo());
            data.put("payStatus", payCallBackDto.getPayStatus());
            data.put("txnExtend", payCallBackDto.getTxnExtend());
            String signStr = SignUtil.sortData(data);
            signStr = signStr + "&key=" + paymentManagement.getPaymentKey();
            String sign = LameSign.encrypt(signStr, paymentManagement.getPaymentKey(), paymentManagement.getPrivateKey());
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("LAME支付回调:签名失败", payCallBackDto);
                return "success";
            }
            if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            // This uses the same key format as payCallBack, so both paths share one lock per order
            // number.
            String key = "player_pay_callback:" + payCallBackDto.getOutTxnNo();
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) redisUtil.expire(key, 3);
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
            // The amount is set as the raw string; editRe receives the order with it and does the
            // crediting.
            payOrder.setMoneyParam(payCallBackDto.getTxnFinalAmount());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Asks the channel to pay a withdrawal out to the player's bank card and records the outcome
     * on the withdrawal row. Success, refusal and exceptions each write something different to
     * that row.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            Map<String, Object> payMap = new HashMap<>();
            // The stored integer usdtMoney is divided by PLAYER_MONEY_UNIT, the inverse of the
            // scaling applied when recharges are credited, and formatted by format2.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
            payMap.put("authNo", ballPayBehalf.getMerchantNo());
            payMap.put("bankAccHoldName", bankCard.getCardName());
            payMap.put("bankAccNumber", bankCard.getCardNumber());
            // The card's backEncoding field is sent as ifscNo.
            payMap.put("ifscNo", bankCard.getBackEncoding());
            payMap.put("outTxnNo", withdrawal.getOrderNo());
            payMap.put("txnAmount", div);
            payMap.put("txnCbUrl", ballPayBehalf.getLocalCallback());
            payMap.put("txnEmail", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(4, 6)).toLowerCase() + "@gmail.com");
            payMap.put("txnMobile", "9000000001");
            payMap.put("txnExtend", "txnExtend");
            String signStr = SignUtil.sortData(payMap);
            signStr = signStr + "&key=" + ballPayBehalf.getPaymentKey();
            // Payouts sign with the behalf row's document number as the third argument, where
            // recharges use the payment row's private key.
            payMap.put("sign", LameSign.encrypt(signStr, ballPayBehalf.getPaymentKey(), ballPayBehalf.getDocumentNo()));

            apiLog.info("LAME请求代付数据：{}", payMap);
            apiLog.info("LAME请求代付签名串：{}", signStr);


            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("LAME请求代付:{}:{}", response, withdrawal.getOrderNo());

            PayParamBackDtoLame payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoLame.class);
            // On code "0000" the withdrawal moves to status 5 with its own order number as
            // behalfNo, the behalf id and the current time; the final status then comes from
            // behalfCallBack.
            if ("0000".equals(payCallBackDto.getCode())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .behalfNo(withdrawal.getOrderNo())
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis()).build());
                apiLog.info("LAME请求代付:代付中：{}", payCallBackDto.getMsg());
                // The success data is a map with sucmsg set to "e64".
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // A refusal only stores the channel's msg in remarkFail, so the withdrawal keeps
                // its earlier status.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(payCallBackDto.getMsg())
                        .build());
                return BaseResponse.failedWithMsg(payCallBackDto.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            failMessage = e.getMessage();
            // The message is cut to 250 characters before storing, so a 300-character message
            // keeps its first 250; a null message stays null and the reply reads "error[null]".
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }

        // Reached only after an exception, since both branches of the try return.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Reads and updates the withdrawal rows that behalfRequest and behalfCallBack work on.
     */
    @Resource
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired
    private IBallPayBehalfService payBehalfService;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    private IBallBankService ballBankService;
    @Autowired
    IBallBankCardService bankCardService;
    @Autowired
    IBallPlayerReportService ballPlayerReportService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Returns nothing, so every refusal is silent to the caller and shows only in API_LOG where a
     * log line is written.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoLame addNotice) {
        apiLog.info("LAME代付回调:{}", addNotice);


        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(addNotice.getOutTxnNo());
        if (withdrawal == null) return;
        // Withdrawals in status 8 are ignored.
        if (withdrawal.getStatus() == 8) return;
        // A balance change of type 12 already recorded for this order means the payout was
        // settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) return;
        // The behalf channel is the one saved on the withdrawal by behalfRequest.
        BallPayBehalf byId = payBehalfService.findById(withdrawal.getBehalfId());//代付通道

        // The channel's payType2 must be 28.
        if (!(byId.getPayType2() == 28)) {
            apiLog.info("LAME代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (byId != null) {
            //白名单过滤
            if (!(StringUtils.isBlank(byId.getWhiteIp()) || "null".equals(byId.getWhiteIp()))) {
                if (!byId.getWhiteIp().contains(addNotice.getExtInfo())) {
                    apiLog.info("LAME代付,请求IP限制:{}", addNotice.getExtInfo());
                    return;
                }
            }
        }
        // The payout sign base holds these seven fields; unlike recharges there is no
        // txnFinalAmount, and sign and extInfo are excluded.
        Map<String, Object> data = new HashMap<>();
        data.put("authNo", addNotice.getAuthNo());
        data.put("txnNo", addNotice.getTxnNo());
        data.put("outTxnNo", addNotice.getOutTxnNo());
        data.put("txnExtend", addNotice.getTxnExtend());
        data.put("payStatus", addNotice.getPayStatus());
        data.put("txnAmount", addNotice.getTxnAmount());
        data.put("utrNo", addNotice.getUtrNo());

        String signStr = SignUtil.sortData(data);
        signStr = signStr + "&key=" + byId.getPaymentKey();
        // The signature is rebuilt with the behalf row's payment key and document number, matching
        // behalfRequest's signing.
        String sign = LameSign.encrypt(signStr, byId.getPaymentKey(), byId.getDocumentNo());
        if (!sign.equals(addNotice.getSign())) {
            apiLog.info("LAME代付回调签名认证失败");
            return;
        }

        // Uses the same key prefix and lock rules as the recharge notices: a key already present
        // holds this notice back, and only the first increment goes on.
        String key = "player_pay_callback:" + addNotice.getOutTxnNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) redisUtil.expire(key, 3);
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // A withdrawal already in status 4 is only logged, so a repeated notice cannot settle it
        // twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("LAME代付回调:重复回调");
        } else {
            BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
            edit.setOker("sys");
            edit.setUpdatedAt(System.currentTimeMillis());
            // SUCCESS maps to status 4 and FAILED to 6; any other payStatus returns before
            // anything is written.
            if ("SUCCESS".equals(addNotice.getPayStatus())) {

                edit.setStatus(4);
            } else if ("FAILED".equals(addNotice.getPayStatus())) {
                edit.setStatus(6);//代付失败
            } else {
                return;
            }
            // behalfNo, set to the order number by behalfRequest, is replaced here by the
            // channel's txnNo.
            edit.setBehalfNo(addNotice.getTxnNo());
            Boolean res = loggerWithdrawalService.edit(edit);
            // The success steps run only when the edit was stored and the new status is 4; a
            // status 6 result only changes the withdrawal's status here.
            if (res && edit.getStatus() == 4) {
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
            }
        }

    }

}
