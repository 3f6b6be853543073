/*
 * Connects player deposits and withdrawals to one external payment gateway that takes JSON over
 * HTTP. For deposits, getPayUrl and getPayUrlSafe call requestPayUrl to get a payment URL and then
 * store a recharge record that holds it. payCallBack later confirms the deposit and hands order
 * ids starting with "SAVTH" to safeRecharge. For withdrawals, behalfRequest sends a signed payout
 * request and behalfCallBack applies the final result. Each callback checks for an earlier balance
 * change, the configured gateway type, the MD5 signature (via signMatches), the allowed IPs and a
 * short-lived Redis key per order id before it changes any record.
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
import com.evredor.ball.bean.dto.api.vdn.tech.PayParamBackDtoTech;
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
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.HexUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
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
public class PlayerPayServiceImplTech implements IPlayerPayServiceTech {


    /**
     * Every request and response exchanged with the gateway is logged through this "API_LOG"
     * logger, not the class logger.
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
    /**
     * Only getApiSwitch is read, in getPayUrlSafe. A non-null value lets a test recharge answer
     * before the gateway is called.
     */
    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Builds the recharge record first, but saves it only after the gateway returns a non-blank
     * URL. A failed request returns code 103 "rechargeUrlError" and leaves nothing stored. On
     * success the same {"UrlAddress": url} map is saved on the record and returned to the player.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount is truncated to whole units: a money of 150.75 is sent as "150". The username
        // is the invitation code, or a random 10-character name when that is blank. requestPayUrl
        // reads only orderNo and amount from this object.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(StringUtils.isBlank(currentUser.getInvitationCode())?UUIDUtil.getRandomUsernameNoChar(10):currentUser.getInvitationCode()).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);

        return BaseResponse.successWithData(map);
    }

    /**
     * Returns the gateway's QR URL, or "" for every failure. Failures include an rspcode other
     * than "000000", a missing accountInfo, a blank qrUrl, and any exception, such as a missing
     * "bank" entry. Callers treat a blank result as failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> header = new HashMap<String, Object>();

            // The body keeps its insertion order, so the JSON sent lists the fields in the order
            // they are put here.
            Map<String, Object> body = new LinkedHashMap<>();//注意实现类型
            body.put("tranCode", "3101");
            body.put("agtId", paymentManagement.getGoodsName());
            body.put("merId", paymentManagement.getMerchantNo());
            body.put("signType", "MD5");
            // The account name goes out as lowercase hex of the bytes of a fixed text, not as
            // readable text.
            body.put("accountName", HexUtil.bytesToHexString("Oxmai".getBytes()).toLowerCase());
            body.put("orderId", payParam.getOrderNo());
            body.put("notifyUrl", paymentManagement.getUstdCallback());
            body.put("nonceStr", UUIDUtil.getUUID());
            body.put("orderAmt", payParam.getAmount());
            body.put("condition", "01");
            // The signature covers every body field, so it must be computed after the last put. A
            // field added later would make the gateway's check fail. The key is appended to the
            // sign string only and is never sent. The uppercase MD5 travels in REQ_HEAD, apart
            // from REQ_BODY.
            String signStr = SignUtil.sortData(body) + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            header.put("sign", sign);

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("REQ_HEAD", header);
            payMap.put("REQ_BODY", body);

            apiLog.info("TECH请求支付数据：{},签名串:{}", payMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("TECH请求支付地址:{}", response);
            // The gateway answers in the same head/body envelope, and the result codes are read
            // from its body.
            PayParamBackDtoTech payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTech.class);
            Map<String, Object> req_body = payCallBackDto.getReqBody();
            Object rspcode = req_body.get("rspcode");
            if (!"000000".equals(rspcode)) {
                return "";
            }
            Object accountInfo = req_body.get("accountInfo");
            if (accountInfo == null) {
                return "";
            }
            // accountInfo arrives as a JSON string inside the body, so it is parsed a second time
            // to reach bank.qrUrl.
            Map map = JsonUtil.fromJson(accountInfo.toString(), Map.class);
            Map bank = (Map) map.get("bank");
            Object qrUrl = bank.get("qrUrl");
            if (qrUrl == null || StringUtils.isBlank(qrUrl.toString())) {
                return "";
            }
            return qrUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Works like getPayUrl but writes a safe recharge record through loggerSafeRechargeService.
     * When the API switch is set and testRecharge returns a response, that response is returned
     * and the gateway is never called.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) return map;
        }
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(StringUtils.isBlank(currentUser.getInvitationCode())?UUIDUtil.getRandomUsernameNoChar(10):currentUser.getInvitationCode()).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The record is inserted only after a URL was obtained. Both branches below return the
        // same success map.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.successWithData(map);
        }
    }

    /**
     * Gateway deposit notification handler. Every path returns "OK" or "success", including
     * exceptions, which are caught below. A rejected callback is acknowledged the same way as an
     * accepted one.
     */
    @Override
    public String payCallBack(PayParamBackDtoTech payCallBackDto) {
        apiLog.info("TECH支付回调：{}", payCallBackDto);
        try {
            Map<String, Object> req_body = payCallBackDto.getReqBody();
            // A missing orderState, orderId or orderAmt throws here. The catch block still answers
            // "OK".
            String orderState = req_body.get("orderState").toString();
            String orderid = req_body.get("orderId").toString();
            String amount = req_body.get("orderAmt").toString();
            // Only state "01" leads to crediting; any other state is acknowledged without changes.
            if (!"01".equals(orderState)){
                return "OK";
            }
            // Orders with the "SAVTH" prefix belong to safe recharge records and skip the checks
            // below, which run again inside safeRecharge.
            if (orderid.startsWith("SAVTH")) {
                return safeRecharge(req_body, orderid, amount, payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(orderid);
            if (payOrder == null) {
                apiLog.info("TECH无法找到支付订单");
                return "OK";
            }
            //余额变动
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // The payment configuration stored on the order must be type 87, or the callback is
            // not applied to it.
            if (paymentManagement.getPayType() != 87) {
                apiLog.info("TECH订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The signature is recomputed over the whole received body with the merchant key and
            // compared with REQ_HEAD.sign. Any body field the gateway adds therefore becomes part
            // of the signed string.
            String signStr = SignUtil.sortData(req_body) + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            if (!signMatches(sign, payCallBackDto.getReqHeader().get("sign"))) {
                apiLog.info("TECH支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // The IP check is skipped when whiteIp is blank or the literal text "null". Otherwise
            // the caller address in extInfo must appear as a substring of whiteIp.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            String key = "player_pay_callback:" + orderid;
            // Under Redis TTL conventions, -2 means the key is absent and -1 means it exists
            // without expiry. Any value of -1 or more means another callback for this order is in
            // progress. A key left without expiry gets 3 seconds, so it cannot block the order
            // forever.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // Two callbacks can both pass the TTL check at the same time. The atomic increment
            // lets only the one that reads 1 continue; the one that reads 2 returns. The 5-second
            // expiry frees the key afterwards.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // Status 2 is what this method writes on success. Orders already at 2 or 3 are never
            // edited again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // The reported amount is scaled into stored money units. With a unit of 100, an
            // orderAmt of "150.5" gives 15050.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(amount), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The scaled amount, the partial edit and whether the edit succeeded go to the shared
            // success handler used by another gateway's service.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Applies the same guards as payCallBack to safe recharge records, using safe change type 1 as
     * the duplicate marker. Its declared exceptions are caught by payCallBack.
     */
    private String safeRecharge(Map<String, Object> callBackDto, String orderid, String amount, PayParamBackDtoTech payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(orderid);
        if (payOrder == null) {
            apiLog.info("TECH无法找到支付订单");
            return "OK";
        }
        //余额变动
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) return "OK";

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

        if (paymentManagement.getPayType() != 87) {
            apiLog.info("TECH订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        String signStr = SignUtil.sortData(callBackDto) + "&key=" + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(signStr).toUpperCase();
        if (!signMatches(sign, payCallBackDto.getReqHeader().get("sign"))) {
            apiLog.info("TECH支付回调:签名失败", callBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
            if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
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
        if (incr > 1) return "OK";
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }
        // Unlike the main path, the amount is stored as the raw text from the callback, without
        // scaling. editRe performs the rest of the update.
        payOrder.setMoneyParam(amount);
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }

    /**
     * Requests a payout for one withdrawal. The caller's behalfMap collects "req", "res" and, for
     * timeouts, "timeout". Only rspcode "000000" together with subcode "0000" marks the withdrawal
     * as status 5. Any other answer stores the gateway's messages as the failure remark.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // Stored money is converted back to display units. With a unit of 100, a usdtMoney of
            // 15050 gives 150.5 before formatting.
            String div = BigDecimalUtil.formatNumber(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT));

            Long areaId = ballPayBehalf.getAreaId();
            List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
            // The bank is matched by area and by the card's bank name, and the first match is
            // used. No match returns "e31" before any request is sent.
            if (banks == null || banks.isEmpty()) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
            }
            BallBank bank = banks.get(0);

            Map<String, Object> header = new HashMap<String, Object>();

            Map<String, Object> body = new LinkedHashMap<>();//注意实现类型
            body.put("tranCode", "2101");
            body.put("agtId", ballPayBehalf.getDocumentNo());
            body.put("merId", ballPayBehalf.getMerchantNo());
            body.put("signType", "MD5");
            body.put("orderId", withdrawal.getOrderNo());
            // The transaction date comes from the server clock in yyyyMMdd form.
            body.put("tranDate", TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyyMMdd"));
            body.put("nonceStr", UUIDUtil.getUUID());
            body.put("txnAmt", div);
            body.put("accountNo", bankCard.getCardNumber());
            body.put("accountType", 1);
            body.put("certNum", "000000000000");
            body.put("bankCode", bank.getBankCode());
            // The bank name and card holder name are sent as hex of their bytes in the platform
            // default charset.
            body.put("bankName", HexUtil.bytesToHexString(bank.getBankCname().getBytes()));
            body.put("accountName", HexUtil.bytesToHexString(bankCard.getCardName().getBytes()));
            body.put("cnaps", "104584002068");
            body.put("mobile", "84000000000");
            body.put("notifyUrl", ballPayBehalf.getLocalCallback());
            body.put("condition", "01");
            // Uses the same signing scheme as deposits, but with the payout channel's own key.
            String signStr = SignUtil.sortData(body) + "&key=" + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            header.put("sign", sign);

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("REQ_HEAD", header);
            payMap.put("REQ_BODY", body);

            apiLog.info("TECH请求代付数据：{},签名:{}", payMap, sign);
            // The request is recorded before posting, so the caller still has it if the post
            // throws.
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);

            apiLog.info("TECH请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoTech payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTech.class);
            Map<String, Object> req_body = payCallBackDto.getReqBody();
            Object rspcode = req_body.get("rspcode");
            Object subcode = req_body.get("subcode");
            if ("000000".equals(rspcode) && "0000".equals(subcode)) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("")
                        .behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // The gateway messages arrive hex-encoded and are decoded before joining. If
                // either message is missing, the exception is handled by the generic catch, whose
                // text then becomes the remark.
                String rspMsg = req_body.get("rspmsg").toString();
                String subMsg = req_body.get("submsg").toString();
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(new String(HexUtil.hexStringToByte(rspMsg)) + new String(HexUtil.hexStringToByte(subMsg))).build());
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
            failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            // Remarks are cut to 250 characters: a 300-character message keeps its first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only after an exception. The message is returned wrapped as "error[...]".
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Applies the gateway's final payout result. It returns silently for an unknown order, status
     * 8, an existing type-12 balance change, a channel other than type 87, an address outside
     * whiteIp, a bad signature or a busy Redis key. Otherwise it sets status 4 or 6 and runs the
     * withdrawal success handling for status 4.
     */
    @Override
    public void behalfCallBack(PayParamBackDtoTech payNotice) {
        apiLog.info("TECH代付回调:{}", payNotice);
        Map<String, Object> req_body = payNotice.getReqBody();
        String orderId = req_body.get("orderId").toString();
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(orderId);
        if (withdrawal == null) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }
        //余额变动
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf.getPayType2() != 87) {
            apiLog.info("TECH代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null) {
            if (!StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
                if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                    apiLog.info("TECH代付,请求IP限制:{}", payNotice.getExtInfo());
                    return;
                }
            }
        }
        // Here the IP check runs before the signature check, the reverse of the deposit callbacks.
        String signStr = SignUtil.sortData(req_body) + "&key=" + ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(signStr).toUpperCase();
        if (!signMatches(sign, payNotice.getReqHeader().get("sign"))) {
            apiLog.info("TECH代付回调:签名失败", payNotice);
            return;
        }

        // The key prefix is shared with the deposit callbacks. The TTL and increment steps work as
        // in payCallBack.
        String key = "player_pay_callback:" + orderId;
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
        // Status 4 is the success status written below, so a repeated success notice cannot run
        // the success handling twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("TECH代付回调:重复回调");
            return;
        }
        // The edit starts from the id alone. The status, operator "sys", update time and gateway
        // transaction id are set on it.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Any subcode other than "0000", including a missing one, marks the withdrawal as status
        // 6.
        if ("0000".equals(req_body.get("subcode"))) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // A missing tranId throws here before the edit. This method has no catch, so the exception
        // reaches its caller.
        edit.setBehalfNo(req_body.get("tranId").toString());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Success handling runs only when the edit reports success and the new status is 4.
        if (res) {
            if (edit.getStatus() == 4) {
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
            }
        }
    }

    /**
     * Returns false when the expected sign is null or the received value is not a String, such as
     * null or a number. MessageDigest.isEqual compares the UTF-8 bytes in time that does not
     * depend on where they first differ. The match is case-sensitive, so the gateway must send the
     * uppercase hex digest.
     */
    private static boolean signMatches(String expected, Object actual) {
        if (expected == null || !(actual instanceof String)) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                ((String) actual).getBytes(StandardCharsets.UTF_8));
    }

}
