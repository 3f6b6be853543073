/*
 * Integrates one payment gateway for both deposits and payouts. getPayUrl and getPayUrlSafe build
 * a recharge record, ask requestPayUrl for a hosted pay URL and keep that URL on the record;
 * payCallBack and safeRecharge settle deposits when the gateway sends a notification.
 * behalfRequest submits a withdrawal payout, and behalfCallBack settles it later. Every outbound
 * request and every inbound notification is signed the same way: the fields are serialized by
 * SignUtil.sortDataJson, the merchant payment key is appended, and the MD5 digest is sent or
 * compared. Callbacks share one Redis key per order number so that concurrent notifications cannot
 * settle an order twice, and they hand final bookkeeping to static helpers on other services.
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
import com.evredor.ball.bean.dto.api.egy.ow.BehalfCallBackDtoOW;
import com.evredor.ball.bean.dto.api.egy.ow.BehalfParamBackDtoOW;
import com.evredor.ball.bean.dto.api.egy.ow.PayCallBackDtoOW;
import com.evredor.ball.bean.dto.api.egy.ow.PayParamBackDtoOW;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.contant.CommonContant;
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
import com.evredor.ball.service.pay.IPlayerPayServiceOW;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplOW implements IPlayerPayServiceOW {
    /**
     * Gateway requests, responses and callbacks are all written to the shared API_LOG logger
     * rather than to a per-class logger.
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
    /**
     * Sends the form-encoded POSTs for both pay URL requests and payout requests.
     */
    @Autowired
    RestHttpsUtil restHttpsUtil;
    /**
     * Builds the pending recharge record first, but passes it to
     * playerService.rechargeEditSuperName only once a non-blank pay URL comes back, so a failed
     * gateway call hands nothing on. The URL is stored on the record and returned to the client
     * under the key UrlAddress.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount is truncated to whole units before sending: a money of 150.75 becomes "150".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId)
                .amount(String.valueOf(money.intValue())).build(),country);
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map=new HashMap<>();
        map.put("UrlAddress",payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }
    /**
     * Same flow as getPayUrl, but for a BallLoggerSafeRecharge record, which is inserted directly.
     * Success is judged by the id being set after the insert, so an insert that leaves id null
     * reports the same rechargeUrlError as a gateway failure.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When apiSwitch is set to any value, WowiSignUtil.testRecharge may answer instead of the
        // gateway; a null result falls through to the real request.
        if(someConfig.getApiSwitch()!=null){
            BaseResponse ballResTest= WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
            if(ballResTest!=null){
                return ballResTest;
            }
        }
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId)
                .amount(String.valueOf(money.intValue())).build(),country);
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map=new HashMap<>();
        map.put("UrlAddress",payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }
    /**
     * Returns the gateway's pay URL, or an empty string on any failure: a resultCode other than
     * "0000", a blank URL, or an exception, which is printed and swallowed. Callers therefore test
     * for a blank result rather than catching.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam, int country) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("appID", paymentManagement.getMerchantNo());
            // Country 1 sends fixed currency and trade codes, and country 2 takes its trade code
            // from the payment record's publicKey field. Any other country sends neither key.
            if (country == 1) {
                payMap.put("currencyCode", "EGP");
                payMap.put("tradeCode", "EGP001");
            }else if (country == 2) {
                payMap.put("currencyCode", "VND");
                payMap.put("tradeCode", paymentManagement.getPublicKey());
            }
            // A 14-character slice of a fresh UUID string serves as the per-request random value.
            payMap.put("randomNo", UUIDUtil.getUUID().substring(0,14));
            payMap.put("outTradeNo", payParam.getOrderNo());//单号
            // Converts to the gateway's hundredths, sent as a string: the amount "150" becomes
            // 15000.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payParam.getAmount()), 100d);
            payMap.put("totalAmount", mul.longValue()+"");//金额
            payMap.put("productTitle", paymentManagement.getGoodsName());//产品名称
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());//回调地址
            payMap.put("tradeIP", CommonContant.SERVER_IP);//交易IP
            payMap.put("payName", "Payer");
            payMap.put("payEmail", "payer@mail.example");
            payMap.put("payPhone", "01234567890");
            payMap.put("payBankCode", "PAY");
            payMap.put("payBankCard", "123456");
            // The signature is the serialized field map with the payment key appended, MD5-hashed
            // and upper-cased. sign itself is added only after hashing, so it is not part of the
            // signed data.
            String signStr = SignUtil.sortDataJson(payMap);
            signStr += paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);
            payMap.put("sign", s.toUpperCase());
            apiLog.info("OW请求支付数据：{},签名:{}",payMap,s.toUpperCase());
            MultiValueMap<String, Object> reqMap = new LinkedMultiValueMap();
            // The whole signed map is sent as one URL-encoded JSON value in the ApplyParams form
            // field.
            reqMap.add("ApplyParams", URLEncoder.encode(JsonUtil.toJson(payMap), "UTF-8"));
            String response = restHttpsUtil.doPost(url, reqMap, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("OW请求支付地址:{}", response);
            PayParamBackDtoOW payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOW.class);
            if (!"0000".equals(payCallBackDto.getResultCode())) {
                return "";
            }
            String data = payCallBackDto.getPayURL();
            if (! StringUtils.isBlank(data)) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Settles a deposit notification; every path answers with a plain acknowledgement string, and
     * exceptions are printed and still answered with OK. Checks run in this order: payCode, order
     * lookup, existing balance change, payment type, signature, IP whitelist, Redis guard and
     * order status. Only after all of them pass is the record updated.
     */
    @Override
    public String payCallBack(PayCallBackDtoOW payCallBackDto) {
        apiLog.info("OW支付回调：{}",payCallBackDto);
        try {
            // Only a payCode of "0000" is processed; any other code is acknowledged without
            // touching the order.
            if (!"0000".equals(payCallBackDto.getPayCode())) {
                return "OK";
            }
            // Order numbers starting with SAOW or SAVOW belong to the safe recharge table and are
            // settled by safeRecharge instead.
            if(payCallBackDto.getOutTradeNo().startsWith("SAOW")||payCallBackDto.getOutTradeNo().startsWith("SAVOW")){
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOutTradeNo());
            if (payOrder == null) {
                apiLog.info("OW无法找到支付订单");
                return "OK";
            }
            // An existing balance change for this order means it was already credited. The change
            // type looked up is 1 for orders of type 1 and 11 for every other type.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment record must have pay type 67 or 96; otherwise the notification
            // is ignored.
            if (paymentManagement.getPayType() != 67&&paymentManagement.getPayType() != 96) {
                apiLog.info("OW订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // Rebuilds the signed field set from the notification. extInfo and sign are not
            // included, and the digest comparison ignores case.
            Map<String, Object> data = new HashMap<>();
            data.put("appID", payCallBackDto.getAppID());
            data.put("currencyCode", payCallBackDto.getCurrencyCode());
            data.put("tradeCode", payCallBackDto.getTradeCode());
            data.put("outTradeNo", payCallBackDto.getOutTradeNo());
            data.put("totalAmount", payCallBackDto.getTotalAmount());
            data.put("productTitle", payCallBackDto.getProductTitle());
            data.put("payCode", payCallBackDto.getPayCode());
            data.put("payDatetime", payCallBackDto.getPayDatetime());
            String s1 = SignUtil.sortDataJson(data);
            s1 += paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1);
            if (!s.equalsIgnoreCase(payCallBackDto.getSign())) {
                apiLog.info("OW支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // extInfo is checked against the whitelist by substring containment. A blank
            // whitelist, or one holding the literal string "null", turns the check off.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            //防止重复回调同时处理
            String key = "player_pay_callback:" + payCallBackDto.getOutTradeNo();
            // Under the Redis TTL convention, -1 means the key exists without an expiry and -2
            // means it is absent. Any value of -1 or more therefore means another callback holds
            // the guard. A key without an expiry is given 3 seconds so it cannot block the order
            // forever.
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // The counter decides among callers that passed the TTL check together: only the one
            // that raised it to 1 proceeds. The 5-second expiry lets a later notification through
            // after that.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // An order with status 2 or 3 is treated as already final and left unchanged.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // Converts hundredths back to units and scales by PLAYER_MONEY_UNIT: a totalAmount of
            // "15000" gives 150.0 times that unit, stored truncated as moneyReal.
            Double mul = BigDecimalUtil.div( Double.parseDouble(payCallBackDto.getTotalAmount()),100.0) * BigDecimalUtil.PLAYER_MONEY_UNIT;
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The credited status and amount are written first.
            // PlayerPayServiceImplXD.onIndSuccess then receives the edit result and carries out
            // the remaining settlement.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }
    /**
     * Settles a safe recharge order with the same guards as payCallBack, in the same order. It
     * differs in looking up a BallSafeChange of type 1 to detect duplicates and in not scaling by
     * PLAYER_MONEY_UNIT. Checked exceptions propagate to payCallBack, whose catch answers OK.
     */
    private String safeRecharge(PayCallBackDtoOW payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOutTradeNo());
        if (payOrder == null) {
            apiLog.info("OW无法找到支付订单");
            return "OK";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 67&&paymentManagement.getPayType() != 96) {
            apiLog.info("OW订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        Map<String, Object> data = new HashMap<>();
        data.put("appID", payCallBackDto.getAppID());
        data.put("currencyCode", payCallBackDto.getCurrencyCode());
        data.put("tradeCode", payCallBackDto.getTradeCode());
        data.put("outTradeNo", payCallBackDto.getOutTradeNo());
        data.put("totalAmount", payCallBackDto.getTotalAmount());
        data.put("productTitle", payCallBackDto.getProductTitle());
        data.put("payCode", payCallBackDto.getPayCode());
        data.put("payDatetime", payCallBackDto.getPayDatetime());
        String s1 = SignUtil.sortDataJson(data);
        s1 += paymentManagement.getPaymentKey();
        String s = PasswordUtil.genMd5(s1);
        if (!s.equalsIgnoreCase(payCallBackDto.getSign())) {
            apiLog.info("OW支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
        // Shares its key prefix with the ordinary deposit path and with payouts, so an order
        // number is guarded the same way whichever table it lives in.
        String key = "player_pay_callback:" + payCallBackDto.getOutTradeNo();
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
        // Only divides by 100: "15000" becomes 150.0, stored as the string "150.0" in moneyParam
        // before editRe completes the order.
        Double mul = BigDecimalUtil.div( Double.parseDouble(payCallBackDto.getTotalAmount()),100.0);
        payOrder.setMoneyParam(mul.toString());
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }
    /**
     * Submits a withdrawal payout and records the outcome on the withdrawal. behalfMap is filled
     * in place with the request (req), the raw response (res) and a timeout flag so the caller can
     * keep them. Only bank cards with areaType -1 are actually sent to the gateway.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap, int country) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
        // usdtMoney is held in PLAYER_MONEY_UNIT units. Dividing by the unit and multiplying by
        // 100 gives hundredths, so 250 units become 25000.
        Double div = BigDecimalUtil.mul(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT), 100.0);
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("appID", ballPayBehalf.getMerchantNo());
            if (country == 1) {
                payMap.put("currencyCode", "EGP");
            }else if (country == 2) {
                payMap.put("currencyCode", "VND");
            }
            payMap.put("randomNo", UUIDUtil.getUUID().substring(0,14));
            payMap.put("outTradeNo", withdrawal.getOrderNo());
            // The amount, account name, account number and phone are 3DES-encrypted with the
            // payout record's privateKey before signing, so the signature covers the encrypted
            // values.
            payMap.put("totalAmount", ResUtil.encrypt3DES(div.longValue() + "", ballPayBehalf.getPrivateKey()));
            // A null areaType is treated like any value other than -1.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                if (country == 1) {
                    payMap.put("bankCode", "EGP001");
                }else if (country == 2) {
                    // Country 2 takes its bank code from the card's city field.
                    payMap.put("bankCode", bankCard.getCity());
                }
                payMap.put("bankAcctName", ResUtil.encrypt3DES(bankCard.getCardName(), ballPayBehalf.getPrivateKey()));
                payMap.put("bankAcctNo", ResUtil.encrypt3DES(bankCard.getCardNumber(), ballPayBehalf.getPrivateKey()));
                // The phone field is the card number prefixed with "+", while identityNo carries
                // the card number unencrypted.
                payMap.put("accPhone", ResUtil.encrypt3DES("+"+bankCard.getCardNumber(), ballPayBehalf.getPrivateKey()));
                payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
                payMap.put("identityNo", bankCard.getCardNumber());
                payMap.put("identityType", "BRBANK");
                String signStr = SignUtil.sortDataJson(payMap);
                signStr += ballPayBehalf.getPaymentKey();
                String s = PasswordUtil.genMd5(signStr).toUpperCase();
                payMap.put("sign", s);
                apiLog.info("OW请求代付数据：{},签名:{}", payMap,s);
                // The signed request is put into behalfMap before sending, so the caller has it
                // even if the POST fails.
                behalfMap.put("req", payMap);
                MultiValueMap<String, Object> reqMap = new LinkedMultiValueMap();
                reqMap.add("CashOutParams", URLEncoder.encode(JsonUtil.toJson(payMap), "UTF-8"));
                String response = restHttpsUtil.doPost(url, reqMap, MediaType.APPLICATION_FORM_URLENCODED);
                apiLog.info("OW请求代付:{}:{}", response, withdrawal.getOrderNo());
                behalfMap.put("res", response);
                BehalfParamBackDtoOW payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoOW.class);
                // On success the withdrawal moves to status 5 and records the payout channel and
                // time; its final status arrives later through behalfCallBack.
                if ("0000".equals(payCallBackDto.getResultCode())) {
                    loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                            .id(withdrawal.getId())
                            .status(5)
                            .usdtMoney(withdrawal.getUsdtMoney())
                            .usdtRate(withdrawal.getUsdtRate())
                            .remarkFail("").behalfId(ballPayBehalf.getId())
                            .behalfTime(System.currentTimeMillis()).build());
                    return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
                }
                // On rejection only remarkFail is set, from resultMsg; the status is left as it
                // was.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getResultMsg())).build());
                return BaseResponse.failedWithMsg(payCallBackDto+"");
            }
            Long areaId = ballPayBehalf.getAreaId();
            List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
            if (banks == null || banks.isEmpty()) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
            }
            BallBank bank = banks.get(0);
            payMap.put("bankCode", bank.getBankCode());
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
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
            // The message is cut to 250 characters before being saved in remarkFail; a null
            // message is stored as null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only after an exception. The returned message embeds failMessage, which is null
        // when the exception carried no message.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Settles a payout notification. Result codes 50, 99, 01, 04, 05 and 06 are ignored outright,
     * and "00" sets the withdrawal to status 4 and triggers the success bookkeeping. Any other
     * code sets status 6 with no further action here. The method returns nothing, so every
     * rejection is silent apart from the log.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoOW payNotice) {
        apiLog.info("OW代付回调:{}",payNotice);
        if ("50".equals(payNotice.getRemitResult())||"99".equals(payNotice.getRemitResult())||"01".equals(payNotice.getRemitResult())||"04".equals(payNotice.getRemitResult())
        ||"05".equals(payNotice.getRemitResult())||"06".equals(payNotice.getRemitResult())) {
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOutTradeNo());
        if (withdrawal == null) {
            return;
        }
        // A withdrawal with status 8 is never changed by a callback.
        if (withdrawal.getStatus() == 8) {
            return;
        }
        // A balance change of type 12 for this order means the payout was already booked.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if(byOrderId!=null){
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout channel recorded on the withdrawal must have payType2 of 67 or 96.
        if (ballPayBehalf.getPayType2() != 67&&ballPayBehalf.getPayType2() != 96) {
            apiLog.info("OW代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if(ballPayBehalf!=null){
            if (!StringUtils.isBlank(ballPayBehalf.getWhiteIp())&&!"null".equals(ballPayBehalf.getWhiteIp())&&!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("OW代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        // The signed fields differ from the deposit ones: remitResult and remitDate take the place
        // of the trade and product fields.
        Map<String, Object> data =new HashMap<>();
        data.put("appID", payNotice.getAppID());
        data.put("currencyCode", payNotice.getCurrencyCode());
        data.put("outTradeNo", payNotice.getOutTradeNo());
        data.put("totalAmount", payNotice.getTotalAmount());
        data.put("remitResult", payNotice.getRemitResult());
        data.put("remitDate", payNotice.getRemitDate());
        String s1 = SignUtil.sortDataJson(data);
        s1 += ballPayBehalf.getPaymentKey();
        String s = PasswordUtil.genMd5(s1);
        if (!s.equalsIgnoreCase(payNotice.getSign())) {
            apiLog.info("OW支付回调:签名失败", payNotice);
            return;
        }
        // Uses the same TTL-and-counter guard as the deposit callbacks, under the same key prefix.
        String key = "player_pay_callback:" + payNotice.getOutTradeNo();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3);
            }
            return ;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return ;
        }
        // Status 4 is checked after the guard is taken, so a later notification for a withdrawal
        // already paid out stops here.
        if (withdrawal.getStatus() == 4 ) {
            apiLog.info("OW代付回调:重复回调");
            return;
        }
        // Only the id, operator, update time, status and behalfNo are written. behalfNo is set to
        // the order number from the notification.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        if ("00".equals(payNotice.getRemitResult())) {
            edit.setStatus(4);
        }else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getOutTradeNo());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Success bookkeeping runs only when the edit reports success and the new status is 4.
        // onWithdrawalSuccess receives the player and the current system config along with the
        // services it needs.
        if (res) {
                if (edit.getStatus() == 4) {
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService,
                        basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,ballWithdrawalRiskService);
            }
        }
    }
}
