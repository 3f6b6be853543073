/*
 * Connects player deposits, safe-box deposits and withdrawals to the JY payment gateway. getPayUrl
 * and getPayUrlSafe build an order record, call requestPayUrl to post a signed order, and return
 * the page URL the gateway sends back. payCallBack and safeRecharge take the gateway's deposit
 * notices. behalfRequest sends a payout for a withdrawal, and behalfCallBack settles it when the
 * result arrives. All three callback paths use the same order of checks: existing order, no ledger
 * entry yet, signature and IP check, a short Redis lock on the merchant order number, then a
 * status check before anything is written.
 */
package com.evredor.ball.service.pay.impl;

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
import com.evredor.ball.bean.dto.api.egy.jy.BehalfCallBackDtoJY;
import com.evredor.ball.bean.dto.api.egy.jy.BehalfParamBackDtoJy;
import com.evredor.ball.bean.dto.api.egy.jy.PayCallBackDtoJY;
import com.evredor.ball.bean.dto.api.egy.jy.PayParamBackDtoJy;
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
import com.evredor.ball.service.pay.IPlayerPayServiceJY;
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
import com.evredor.ball.utils.jypay.JyPayUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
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

@Service
public class PlayerPayServiceImplJY implements IPlayerPayServiceJY {
    /**
     * One named logger, "API_LOG", takes every gateway request, response and callback in this
     * class, so the signed payloads and raw replies for each order number can be followed there.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBallVipService vipService;
    /**
     * The concrete PlayerServiceImpl is injected here, not an interface, because getPayUrl calls
     * its rechargeEditSuperName; the static record builders are called on the class itself.
     */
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
    /**
     * Passed on to PlayerPayServiceImplXD.onIndSuccess once a deposit is confirmed; this class
     * never calls it directly.
     */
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
     * Starts a normal deposit. A recharge record is built from the player, amount, order id and
     * payment channel, and the channel is asked for a pay URL. On success the URL is wrapped as
     * {"UrlAddress": url}, attached to the record, and the record goes to rechargeEditSuperName.
     * The same map is the response data. A blank URL means any gateway failure, because
     * requestPayUrl never throws. It returns code 103 with the rechargeUrlError message, and the
     * record is not handed on.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId,
            BallPaymentManagement payType, String moneyType)
    {
        BallLoggerRecharge recharge = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount is formatted to two decimals before sending. The player id goes in as
        // username, but requestPayUrl does not put the username into the gateway payload.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(BigDecimalUtil.format2(money))
                .username(currentUser.getUserId().toString())
                .build(), moneyType);

        if (StringUtils.isBlank(payUrl) ) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        recharge.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, recharge);
        return BaseResponse.successWithData(map);
    }

    /**
     * Posts one order to the channel's ustdServer URL and returns the gateway's order_data, which
     * the callers use as the pay URL. Every failure gives "" and never an exception: a non-SUCCESS
     * status, a blank order_data, a JSON or HTTP error, or a signing error. Callers only need to
     * test for blank.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam,
            String moneyType) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", paymentManagement.getMerchantNo());
            payMap.put("mer_order_no", payParam.getOrderNo());
            // The payer name, email and phone are fixed values sent with every order; the player's
            // own contact details are not used here.
            payMap.put("pname", "Demo");
            payMap.put("pemail", "payer@mail.example");
            payMap.put("phone", "01234567890");
            payMap.put("order_amount", payParam.getAmount());
            payMap.put("ccy_no", moneyType);
            payMap.put("busi_code", paymentManagement.getPaymentCode());
            payMap.put("pageUrl", paymentManagement.getReturnUrl());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // The bank code is added only for IDR. It is set before signing, so it is part of the
            // signed data and the signature covers it.
            if ("IDR".equalsIgnoreCase(moneyType)) {
                payMap.put("bankCode", "BT");
            }
            // The signature is made over every field already in the map, and sign is added only
            // afterwards. Putting any field in after this point would send it unsigned, and moving
            // the sign put earlier would make it sign itself.
            String signStr = SignUtil.sortData(payMap);
            String signStrRes = JyPayUtil.encryptByPrivate(signStr, paymentManagement.getPrivateKey());
            payMap.put("sign", signStrRes);
            apiLog.info("JY请求支付数据：{},签名串:{}", payMap, signStr);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("JY请求支付地址:{}", response);
            // A response that is not valid JSON, or that parses to null, throws here and ends in
            // the catch. The result is then "", the same as a refused order.
            PayParamBackDtoJy payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoJy.class);
            if (!"SUCCESS".equals(payCallBackDto.getStatus())) {
                return "";
            }

            String data = payCallBackDto.getOrder_data();
            if (!StringUtils.isBlank(data)) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same flow as getPayUrl, but for the safe-box ledger. The record comes from
     * getBallLoggerRechargeSafe and is saved with loggerSafeRechargeService.insert, not through
     * the player service. The order sent to the gateway carries only the order number and the
     * amount.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
            BallPaymentManagement payType, String moneyType)
    {
        BallLoggerSafeRecharge rechargeSafe = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // When any apiSwitch value is configured, WowiSignUtil.testRecharge gets the record first.
        // A non-null response from it is returned as it is, and the gateway is never called; a
        // null response lets the normal request go ahead.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(rechargeSafe, loggerSafeRechargeService);
            if (map != null) return map;
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(BigDecimalUtil.format2(money))
                .build(), moneyType);

        if (StringUtils.isBlank(payUrl) ) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        rechargeSafe.setPayUrl(map);
        loggerSafeRechargeService.insert(rechargeSafe);
        if (rechargeSafe.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.successWithData(map);
        }
    }


    /**
     * Handles the gateway's deposit notice and always returns one of two reply strings. "OK" is
     * sent for ignored, duplicate, failed-with-exception and completed notices. "success" is sent
     * only when the signature does not match or the channel's payType is not 44 or 68. Order
     * numbers starting with "SAJY" are sent to the safe-box path before any normal recharge
     * lookup, so a safe-box order is never looked for among normal recharges.
     */
    @Override
    public String payCallBack(PayCallBackDtoJY payCallBackDto) {
        apiLog.info("JY支付回调：{}", payCallBackDto);
        try {
            // Any status other than SUCCESS is acknowledged and left alone; the recharge record is
            // not marked failed here.
            if (!"SUCCESS".equals(payCallBackDto.getStatus())) {
                return "OK";
            }
            if (payCallBackDto.getMer_order_no().startsWith("SAJY")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMer_order_no());
            if (payOrder == null) {
                apiLog.info("JY无法找到支付订单");
                return "OK";
            }
            // If a balance change already exists for this order and player, the deposit was
            // already credited and the notice is acknowledged without further work. The change
            // type looked up is 1 when the recharge type is 1 and 11 for any other type, so both
            // recharge types have their own guard.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }


            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Only channels with payType 44 or 68 are processed. For any other type the else
            // branch logs a mismatch and returns "success" without crediting.
            if (paymentManagement.getPayType() == 44 || paymentManagement.getPayType() == 68) {
                //验签
                Map<String, Object> data = new HashMap<>();
                data.put("busi_code", payCallBackDto.getBusi_code());
                data.put("err_code", payCallBackDto.getErr_code());
                data.put("err_msg", payCallBackDto.getErr_msg());
                data.put("mer_no", payCallBackDto.getMer_no());
                data.put("mer_order_no", payCallBackDto.getMer_order_no());
                data.put("order_amount", payCallBackDto.getOrder_amount());
                data.put("order_no", payCallBackDto.getOrder_no());
                data.put("order_time", payCallBackDto.getOrder_time());
                data.put("pay_amount", payCallBackDto.getPay_amount());
                data.put("pay_time", payCallBackDto.getPay_time());
                data.put("status", payCallBackDto.getStatus());
                // The expected signature is MD5 of the sorted field string plus "&key=" and the
                // channel's paymentKey, and it is compared with the sign sent in the notice. Every
                // one of these fields must match what the gateway signed, so adding or removing a
                // field here breaks every check.
                String signRaw = SignUtil.sortData(data);

                signRaw = signRaw + "&key=" + paymentManagement.getPaymentKey();
                String md5Sign = PasswordUtil.genMd5(signRaw);

                if (!md5Sign.equals(payCallBackDto.getSign())) {
                    apiLog.info("JY支付回调:签名失败", payCallBackDto);
                    return "success";
                }
                // The IP check runs only when whiteIp is set to something other than blank or the
                // literal text "null". The notice's extInfo must then appear as a substring of the
                // whiteIp string.
                if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                    if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                        return "OK";
                    }
                }
            // Redis lock keyed by merchant order number, meant to stop two copies of a notice from
            // both crediting. Any TTL of -1 or more means the key already exists, and the notice
            // stops here. A key left with no expiry (-1) gets a 3-second one, so it cannot block
            // later notices forever.
            String key = "player_pay_callback:" + payCallBackDto.getMer_order_no();
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // The first notice to increment gets 1 and goes on; a concurrent one that slips past
            // the TTL check gets 2 or more and stops. The 5-second expiry sets the lock's
            // lifetime, so a retry after that window is caught only by the ledger and status
            // checks.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
                // Status 2 or 3 means the order was already settled, and it is not credited again.
                // This check runs after the lock so two notices cannot both see an open order.
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                    return "OK";
                }
                // The credited amount is the gateway's pay_amount, not the amount originally
                // ordered. It is scaled by PLAYER_MONEY_UNIT into the stored integer unit, and
                // longValue drops any fraction left after scaling.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getPay_amount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId())
                        .status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);

                // The follow-up work is shared with the XD channel. It gets the result of the
                // edit, so it can tell whether marking the order paid actually succeeded.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService,
                        loggerRechargeService, webSocketManager, apiLog);

                return "OK";
            } else {
                apiLog.info("JY订单支付与回调不匹配{}", payOrder);
                return "success";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Safe-box version of the deposit callback, reached only for "SAJY" order numbers. The
     * duplicate guard checks safe-change type 1 instead of balance changes. It runs the same
     * payType, signature, IP, lock and status checks as payCallBack and returns the same reply
     * strings. Its exceptions go up to payCallBack's catch, which replies "OK".
     */
    private String  safeRecharge(PayCallBackDtoJY payCallBackDto)
            throws ParseException, IOException, ToBalanceNotEnoughException
    {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMer_order_no());
        if (payOrder == null) {
            apiLog.info("JY无法找到支付订单");
            return "OK";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() == 44 || paymentManagement.getPayType() == 68) {
            //验签
            Map<String, Object> data = new HashMap<>();
            data.put("busi_code", payCallBackDto.getBusi_code());
            data.put("err_code", payCallBackDto.getErr_code());
            data.put("err_msg", payCallBackDto.getErr_msg());
            data.put("mer_no", payCallBackDto.getMer_no());
            data.put("mer_order_no", payCallBackDto.getMer_order_no());
            data.put("order_amount", payCallBackDto.getOrder_amount());
            data.put("order_no", payCallBackDto.getOrder_no());
            data.put("order_time", payCallBackDto.getOrder_time());
            data.put("pay_amount", payCallBackDto.getPay_amount());
            data.put("pay_time", payCallBackDto.getPay_time());
            data.put("status", payCallBackDto.getStatus());
            String signRaw = SignUtil.sortData(data);

            signRaw = signRaw + "&key=" + paymentManagement.getPaymentKey();
            String md5Sign = PasswordUtil.genMd5(signRaw);

            if (!md5Sign.equals(payCallBackDto.getSign())) {
                apiLog.info("JY支付回调:签名失败", payCallBackDto);
                return "success";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
        String key = "player_pay_callback:" + payCallBackDto.getMer_order_no();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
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

            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getPay_amount()),
                    BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            // The raw pay_amount string from the notice is stored on the record as moneyParam, and
            // editRe does the rest of the crediting. The signature over pay_amount checked earlier
            // is what ties this value to the gateway.
            payOrder.setMoneyParam(payCallBackDto.getPay_amount());

            loggerSafeRechargeService.editRe(payOrder);
            return "OK";
        } else {
            apiLog.info("JY订单支付与回调不匹配{}", payOrder);
            return "success";
        }
    }


    /**
     * Sends a payout (behalf) request for a withdrawal to the behalf channel's serverUrl.
     * behalfMap is filled for the caller with "req" (the signed payload), "res" (the raw reply or
     * an error message) and, on timeouts, "timeout" = 1. The withdrawal becomes status 5 only when
     * the gateway replies SUCCESS.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
            BallBankCard bankCard, Map<String, Object> behalfMap, String moneyType) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {

            // usdtMoney is kept in the player money unit, so it is divided by PLAYER_MONEY_UNIT
            // and formatted to two decimals; this is the reverse of the scaling used when
            // crediting deposits.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney(),
                    BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", ballPayBehalf.getMerchantNo());
            payMap.put("mer_order_no", withdrawal.getOrderNo());
            // Cards with areaType -1 send their city field as the bank code. All other cards look
            // up the channel area's banks by the card's bank name and use the first match. No
            // match ends the request with code 103 and message e31 before anything is sent or
            // written.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                payMap.put("bank_code", bankCard.getCity());
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                payMap.put("bank_code", bank.getBankCode());
            }
            payMap.put("acc_no", bankCard.getCardNumber());
            payMap.put("acc_name", bankCard.getCardName());
            payMap.put("ccy_no", moneyType);
            payMap.put("order_amount", div);

            BallPlayer player = basePlayerService.findById(bankCard.getPlayerId());
            // The area code is removed from the stored phone, e.g. phone 62812345 with area code
            // 62 is sent as 812345. A player with a null phone or area code throws here and ends
            // in the general catch.
            payMap.put("mobile_no", player.getPhone().replace(player.getAreaCode(), ""));
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            payMap.put("summary", "summary");

            String signStr = SignUtil.sortData(payMap);
            String encrypt = JyPayUtil.encryptByPrivate(signStr, ballPayBehalf.getPrivateKey());
            // Unlike the deposit request, the payout signature is URL-encoded before it is sent;
            // the signed string itself is still built before sign is added.
            payMap.put("sign", URLEncoder.encode(encrypt, "UTF-8"));
            apiLog.info("JY请求代付数据：{}", payMap);
            behalfMap.put("req", payMap);

            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("JY请求代付:{}:{}", response, withdrawal.getOrderNo());

            BehalfParamBackDtoJy payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoJy.class);
            // A SUCCESS reply only means the gateway accepted the payout. The withdrawal moves to
            // status 5, records which behalf channel and time were used, and clears remarkFail;
            // the final result comes later through behalfCallBack.
            if ("SUCCESS".equals(payCallBackDto.getStatus())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // On a refusal only remarkFail changes, to the gateway's err_msg, and the status
                // stays as it was. The failure message returned is the whole parsed reply as text.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getErr_msg()))
                        .build());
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
            // Other errors are stored in remarkFail cut to 250 characters, e.g. a 300-character
            // message keeps its first 250; a null message is stored as null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Applies the gateway's final payout result to a withdrawal. UNKNOW notices, unknown order
     * numbers, status 8 withdrawals and withdrawals that already have a type-12 balance change are
     * dropped before any signature work. The notice is then checked against the behalf channel's
     * payType2, IP list and MD5 signature. Under the same Redis lock used for deposits, the
     * withdrawal is marked status 4 on SUCCESS and 6 for any other status.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoJY payNotice) {
        apiLog.info("JY代付回调:{}", payNotice);
        if ("UNKNOW".equals(payNotice.getStatus())) {
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMer_order_no());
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
        // The channel is the one stored on the withdrawal when the request was accepted; only
        // payType2 44 or 68 is handled here, and anything else is logged as a mismatch.
        if (ballPayBehalf.getPayType2() != 44 && ballPayBehalf.getPayType2() != 68) {
            apiLog.info("JY代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null) {
            if (!StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
                if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                    apiLog.info("JY代付,请求IP限制:{}", payNotice.getExtInfo());
                    return;
                }
            }
        }
        //验签
        Map<String, Object> data = new HashMap<>();
        data.put("err_code", payNotice.getErr_code());
        data.put("err_msg", payNotice.getErr_msg());
        data.put("mer_no", payNotice.getMer_no());
        data.put("mer_order_no", payNotice.getMer_order_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("ccy_no", payNotice.getCcy_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("create_time", payNotice.getCreate_time());
        data.put("pay_time", payNotice.getPay_time());
        data.put("status", payNotice.getStatus());
        String signRaw = SignUtil.sortData(data);

        signRaw = signRaw + "&key=" + ballPayBehalf.getPaymentKey();
        String md5Sign = PasswordUtil.genMd5(signRaw);

        if (!md5Sign.equals(payNotice.getSign())) {
            apiLog.info("JY支付回调:签名失败", payNotice);
            return;
        }

        // The lock key uses the same "player_pay_callback:" prefix as deposit notices, so a
        // deposit and a withdrawal sharing a merchant order number would also share the lock.
        String key = "player_pay_callback:" + payNotice.getMer_order_no();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 means the payout was already confirmed; it is checked under the lock so two
        // notices cannot both go on to the ledger update.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("JY代付回调:重复回调");
            return;
        }

        // The edit holds only the changed fields: operator "sys", update time, the new status and
        // the gateway's own order number as behalfNo.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        if ("SUCCESS".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getOrder_no());
        Boolean res = loggerWithdrawalService.edit(edit);

        // The balance and report follow-up runs only when the edit succeeded and the result was
        // SUCCESS. A status 6 result gets no follow-up here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService,
                    ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }


}
