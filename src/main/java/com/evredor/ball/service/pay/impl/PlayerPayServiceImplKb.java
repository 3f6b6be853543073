/*
 * Connects the platform to one external payment gateway for deposits, safe-wallet deposits and
 * payouts, and processes the gateway's asynchronous notices for each. Deposit flows build a
 * recharge record, call requestPayUrl to get a hosted payment URL, and persist the record only
 * when a URL comes back. Every callback runs the same guard chain in order: look up the order,
 * skip it if already booked, require the channel value 53, verify an MD5 signature with the
 * channel key, apply an optional IP whitelist, then take a short Redis lock per order number
 * before changing status. Outgoing requests are signed the same way: sortData string, then "&key="
 * plus the merchant key, lower-case MD5.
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
import com.evredor.ball.bean.dto.api.egy.kb.PayCallBackDtoKb;
import com.evredor.ball.bean.dto.api.egy.kb.PayParamBackDtoKb;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfResponse;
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
import com.evredor.ball.service.pay.IPlayerPayServiceKb;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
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
import java.text.ParseException;
import java.util.HashMap;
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
public class PlayerPayServiceImplKb implements IPlayerPayServiceKb {
    /**
     * All request, response and callback traffic is written to the shared "API_LOG" logger rather
     * than a per-class logger.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBallVipService vipService;

    @Autowired
    PlayerServiceImpl playerService;

    /**
     * Holds the short-lived per-order callback keys that let only one copy of a notice through.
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

    /**
     * Performs the form-encoded POSTs to the gateway for both deposit and payout requests.
     */
    @Autowired
    RestHttpsUtil restHttpsUtil;

    //安全钱包-充值
    @Resource
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;

    @Resource
    IBallSafeChangeService safeChangeService;

    /**
     * Only getApiSwitch is read here: a non-null value routes safe-wallet deposits through the
     * test recharge path first.
     */
    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Builds the recharge record first so its fields come from the player and channel, but
     * persists it only after the gateway returns a URL; a blank URL returns code 103 and leaves no
     * record behind.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        //orderId 订单号
        //currentUser 用户信息
        //money 充值金额
        //payType 渠道信息
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // The amount is truncated to whole units by intValue before requestPayUrl appends ".00";
        // for example 150.75 is sent as "150.00".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap();
        map.put("UrlAddress", payUrl);

        // The map returned to the client is the same one stored on the record, so both carry the
        // URL under "UrlAddress".
        build.setPayUrl(map);

        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    //安全钱包充值链接
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // Same flow as getPayUrl but for the safe wallet: the record comes from
        // getBallLoggerRechargeSafe and is stored through loggerSafeRechargeService instead of
        // rechargeEditSuperName.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the API switch is set, a non-null testRecharge response is returned directly and
        // the gateway is never called; a null result falls through to the real request.
        if (someConfig.getApiSwitch() != null) {    //测试充值
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The insert happens only after a URL was obtained; the same success response is returned
        // whether or not an id was assigned.
        loggerSafeRechargeService.insert(build);

        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.successWithData(map);
        }

    }

    //请求充值
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The channel's getUstdServer value is the gateway endpoint and getUstdCallback the notify
        // URL sent to it.
        String url = paymentManagement.getUstdServer();//支付地址
        try {
            TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");


            // Each key holds one value and insertion order is kept, so toSingleValueMap yields
            // exactly the fields to sign and then post.
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("merchant_no", paymentManagement.getMerchantNo());
            data.add("order_no", payParam.getOrderNo());
            data.add("order_amount", payParam.getAmount() + ".00");
            data.add("notify_url", paymentManagement.getUstdCallback());
            data.add("timestamp", TimeUtil.getNowTimeSec());
            data.add("payin_method", paymentManagement.getPaymentCode());

            // The signature input is the sortData string of every field except sign, followed by
            // "&key=" and the channel's payment key; its lower-case MD5 hex is the sign.
            String s = SignUtil.sortData(data.toSingleValueMap());
            s = s + "&key=" + paymentManagement.getPaymentKey();
            apiLog.info("KB请求签名数据：{}", data.toSingleValueMap());
            String sign = PasswordUtil.genMd5(s).toLowerCase();

            // sign is added only after hashing, so it is left out of its own input but still
            // posted with the form.
            data.add("sign", sign);
            apiLog.info("KB请求支付数据：{}", data.toSingleValueMap());

            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("KB请求支付响应:{}", response);

            PayParamBackDtoKb payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoKb.class);
            // Only a code of "0" counts as accepted; any other code, a non-Map data payload, a
            // missing "url" entry (which throws inside the try) or any exception all end in an
            // empty string, which both callers treat as failure.
            if (!"0".equals(payCallBackDto.getCode())) {
                return "";
            }

            Object responseData = payCallBackDto.getData();
            apiLog.info("KB请求支付成功:{}", responseData);
            if (!(responseData instanceof Map)) {
                return "";
            }

            Map dataMap = (Map) responseData;

            return dataMap.get("url").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public String payCallBack(PayCallBackDtoKb payNotice) {
        // Returns "OK" when the notice is not a paid status, when the deposit is booked, or when
        // anything throws; every ignored or rejected notice returns "success".
        apiLog.info("KB支付回调：{}", payNotice);
        try {
            // Only trade_status "1" is processed; any other status is acknowledged without
            // touching a record.
            if (!"1".equals(payNotice.getTrade_status())) {
                return "OK";
            }

            //安全钱包
            if (payNotice.getOrder_no().startsWith("SAKB")) {
                // Order numbers starting with "SAKB" are safe-wallet deposits and are handled
                // entirely by safeRecharge, whose result is returned as is.
                return safeRecharge(payNotice);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrder_no());
            if (payOrder == null) {
                return "success";
            }

            // A balance change of type 1 (for recharge type 1) or 11 (any other type) already tied
            // to this order and player means the deposit was credited, so the notice is ignored.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's channel must carry payType 53, the value this class checks on every
            // path; otherwise the notice is dropped as belonging to another channel.
            if (paymentManagement.getPayType() != 53) {
                apiLog.info("KB订单支付与回调不匹配{}", payOrder);
                return "success";
            }



            // 签名
            Map<String, Object> data = new HashMap<>();
            // The verification string covers exactly these nine notice fields with the stored
            // channel key, so a change to any of them, including transfer_ref_no or order_attach,
            // makes the comparison fail.
            data.put("merchant_no", payNotice.getMerchant_no());
            data.put("order_no", payNotice.getOrder_no());
            data.put("trade_no", payNotice.getTrade_no());
            data.put("order_amount", payNotice.getOrder_amount());
            data.put("trade_amount", payNotice.getTrade_amount());
            data.put("trade_status", payNotice.getTrade_status());
            data.put("timestamp", payNotice.getTimestamp());
            data.put("transfer_ref_no", payNotice.getTransfer_ref_no());
            data.put("order_attach", payNotice.getOrder_attach());
            String s = SignUtil.sortData(data);
            s = s + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toLowerCase();
            if (!sign.equals(payNotice.getSign())) {
                apiLog.info("KB支付回调:签名失败", payNotice);
                return "success";
            }

            //ip限制
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !("null").equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())) {
                    return "success";
                }
            }
            //订单防重

            String key = "player_pay_callback:" + payNotice.getOrder_no();
            // Any TTL of -1 or more means another notice for this order holds the key, so this one
            // is dropped; a key left without expiry (-1) is given 3 seconds so it cannot block the
            // order forever.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {//保证redis有效期
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }

                return "success";
            }

            // The increment decides between racing notices: if two both saw no key, the first incr
            // returns 1 and proceeds, the second gets 2 and returns; the 5-second expiry then
            // frees the key.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }

            // Status 2 or 3 means the recharge was already finalized; this is checked after the
            // lock so only one notice can reach the update below.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }


            //支付成功处理
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getTrade_amount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue()).build();
            // The record moves to status 2 first; onIndSuccess then receives the edit result and
            // the scaled amount for the remaining success handling.
            boolean editRes = loggerRechargeService.edit(edit);
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {

            e.printStackTrace();
        }
        return "OK";
    }


    //安全钱包充值
    private String safeRecharge(PayCallBackDtoKb payNotice) throws ParseException, IOException, ToBalanceNotEnoughException {
        // Mirrors the deposit branch of payCallBack for safe-wallet orders, except that the
        // already-credited check uses a safe change of type 1 and the final step hands the amount
        // to editRe; it returns "success" on every path, and its declared exceptions end in
        // payCallBack's catch, which answers "OK".
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrder_no());
        if (payOrder == null) {
            return "success";
        }

        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "success";
        }

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 53) {
            apiLog.info("KB订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        // 签名
        Map<String, Object> data = new HashMap<>();
        data.put("merchant_no", payNotice.getMerchant_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("trade_no", payNotice.getTrade_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("trade_amount", payNotice.getTrade_amount());
        data.put("trade_status", payNotice.getTrade_status());
        data.put("timestamp", payNotice.getTimestamp());
        data.put("transfer_ref_no", payNotice.getTransfer_ref_no());
        data.put("order_attach", payNotice.getOrder_attach());
        String s = SignUtil.sortData(data);
        s = s + "&key=" + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(s).toLowerCase();
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("KB支付回调:签名失败", payNotice);
            return "success";
        }
        //ip限制
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !("null").equals(paymentManagement.getWhiteIp())) {
            if (!paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())) {
                return "success";
            }
        }
        //订单防重
        String key = "player_pay_callback:" + payNotice.getOrder_no();
        // Same lock as the deposit branch and under the same key prefix, with the same 3- and
        // 5-second expiries.
        long o = redisUtil.getExpire(key);
        if (o >= -1) {//保证redis有效期
            if (o == -1) {
                redisUtil.expire(key, 3);
            }
            return "success";
        }

        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "success";
        }
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "success";
        }
        //支付成功处理
        payOrder.setMoneyParam(payNotice.getTrade_amount());
        loggerSafeRechargeService.editRe(payOrder);
        return "success";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // Sends a payout order for a withdrawal and records the outcome on it; behalfMap belongs
        // to the caller and receives the posted form under "req", the raw reply or error text
        // under "res", and timeout=1 when the call timed out.
        String url = ballPayBehalf.getServerUrl();//代付地址
        String failMessage = null;
        // Only cards with areaType -1 are handled, and of those only the city "Vodafone" in any
        // letter case; other -1 cards get a message naming their city, every other card gets code
        // 103 with "e31".
        if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
            if (!bankCard.getCity().equalsIgnoreCase("Vodafone")) { //电子钱包，只能Vodafone代付
                return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf, only Vodafone");
            }

            try {
                TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();

                // usdtMoney is held in internal units; dividing by PLAYER_MONEY_UNIT converts it
                // back before format2 renders it for order_amount.
                String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
                payMap.add("merchant_no", ballPayBehalf.getMerchantNo());
                payMap.add("order_no", withdrawal.getOrderNo());
                payMap.add("order_amount", div);
                payMap.add("notify_url", ballPayBehalf.getLocalCallback());
                payMap.add("payout_method", ballPayBehalf.getDocumentType());
                payMap.add("account_name", bankCard.getCardName());
                payMap.add("account_no", bankCard.getCardNumber());
                payMap.add("timestamp", TimeUtil.getNowTimeSec());

                // Same signing scheme as deposits, but with the payout channel's key and the
                // payout field set.
                String s = SignUtil.sortData(payMap.toSingleValueMap());
                s = s + "&key=" + ballPayBehalf.getPaymentKey();
                String sign = PasswordUtil.genMd5(s).toLowerCase();
                payMap.add("sign", sign);

                apiLog.info("KB请求代付数据：{}", payMap);
                behalfMap.put("req", payMap);
                String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
                behalfMap.put("res", response);
                apiLog.info("KB请求代付:{}:{}", response, withdrawal.getOrderNo());

                SunBehalfResponse payCallBackDto = JsonUtil.fromJson(response, SunBehalfResponse.class);
                // A respCode other than "SUCCESS" saves the gateway's errorMsg as remarkFail and
                // returns the whole parsed response as the message; success moves the withdrawal
                // to status 5 with the channel id and time, leaving the final result to
                // behalfCallBack.
                if (!"SUCCESS".equals(payCallBackDto.getRespCode())) {
                    loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getErrorMsg())).build());
                    return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
                } else {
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
                }

            } catch (ResourceAccessException ex) {
                // Timeouts mark behalfMap with timeout=1 and, unlike other errors, write no
                // remarkFail to the withdrawal.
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
                // Other error messages are cut to 250 characters before being saved as remarkFail;
                // a 400-character message keeps its first 250.
                failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
            }

            // Every exception path ends here, with the message in brackets, possibly "null" when
            // the exception had none.
            return BaseResponse.failedWithMsg("error[" + failMessage + "]");
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
        }
    }

    //代付回调
    @Override
    public void behalfCallBack(PayCallBackDtoKb payNotice) {

        // Applies a payout result to a withdrawal; it returns nothing, so each rejected notice
        // simply stops, most with a log line.
        apiLog.info("KB代付回调:{}", payNotice);

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrder_no());
        if (withdrawal == null) {
            return;
        }

        // Withdrawals at status 8 are never changed by a callback.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        // A type-12 balance change for this order and player means the payout was already booked.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout channel must carry payType2 53, matching the value the deposit paths check.
        if (ballPayBehalf.getPayType2() != 53) {//平台唯一标识
            apiLog.info("KB代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !(StringUtils.isBlank(ballPayBehalf.getWhiteIp())) && !("null").equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("KB代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        // 签名
        Map<String, Object> data = new HashMap<>();
        // Unlike the deposit callback, transfer_ref_no is not a key here; its value is signed
        // under the key cancel_message instead, alongside the other eight fields.
        data.put("merchant_no", payNotice.getMerchant_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("trade_no", payNotice.getTrade_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("trade_amount", payNotice.getTrade_amount());
        data.put("trade_status", payNotice.getTrade_status());
        data.put("timestamp", payNotice.getTimestamp());
        data.put("order_attach", payNotice.getOrder_attach());
        data.put("cancel_message", payNotice.getTransfer_ref_no());
        String s = SignUtil.sortData(data);
        s = s + "&key=" + ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(s).toLowerCase();
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("KB代付回调:签名失败", payNotice);
            return;
        }

        // Same Redis lock scheme as deposits, so only one notice per order proceeds within the
        // expiry window.
        String key = "player_pay_callback:" + payNotice.getOrder_no();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {//保证redis有效期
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

        //防重
        if (withdrawal.getStatus() == 4) {
            // Status 4 is what a successful notice sets below, so a repeat success notice arriving
            // after the lock expires stops here.
            apiLog.info("KB代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();

        // "sys" is recorded as the operator, with the current time as the update time.
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // trade_status "2" maps to withdrawal status 4 and "4" to status 6; any other status
        // returns before anything is written.
        if ("2".equals(payNotice.getTrade_status())) {    //订单完成
            edit.setStatus(4);
        } else if ("4".equals(payNotice.getTrade_status())) { //失败
            edit.setStatus(6);
        } else {
            return;
        }

        edit.setBehalfNo(payNotice.getTrade_no());

        // Success side effects run only when the edit succeeded and the status is 4; a failed
        // payout (6) records only the status and the gateway's trade_no.
        Boolean res = loggerWithdrawalService.edit(edit);
        if (res) {
            if (edit.getStatus() == 4) {
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                        ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService,
                        ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);

            }
        }

    }

}
