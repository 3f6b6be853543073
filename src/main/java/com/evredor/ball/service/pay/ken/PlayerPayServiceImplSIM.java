/*
 * Connects player deposits, "safe" deposits and withdrawal payouts to the payment provider coded
 * SIM. Outgoing requests build an ordered parameter map, sign its JSON with HMAC-SHA512 under the
 * merchant key, POST it with the signature in a Secret-Key header, and parse the reply as
 * PayParamBackDtoLL. Each incoming callback passes a fixed series of gates before anything is
 * written: find the order, check that it has not already been settled, match the configured
 * provider type 82, verify the signature over the raw notice, check the IP whitelist, and take a
 * short Redis lock keyed by merchant order. Deposit and payout callbacks share the
 * "player_pay_callback:" key prefix. Crediting and payout bookkeeping are handed to static helpers
 * in other service classes.
 */
package com.evredor.ball.service.pay.ken;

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
import com.evredor.ball.bean.dto.api.ken.BehalfCallBackDtoSIM;
import com.evredor.ball.bean.dto.api.ken.PayCallBackDtoSIM;
import com.evredor.ball.bean.dto.api.ken.PayParamBackDtoLL;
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
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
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

/**
 * Spring service bean whose fields are only injected collaborators, so calls share no per-request
 * state inside this class.
 */
@Service
public class PlayerPayServiceImplSIM implements IPlayerPayServiceSIM {

    /**
     * Uses the logger named "API_LOG" rather than a class logger, so this provider's payloads,
     * signatures and callbacks go to that shared channel.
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
     * Builds a recharge record from currentUser, asks the provider for a checkout URL, and only
     * then passes the record, with the URL attached, to rechargeEditSuperName. The phone number
     * comes from user, not from currentUser. The amount is truncated with intValue before it is
     * sent, so 150.75 is requested as "150".
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId,
                                  BallPaymentManagement payType, BallPlayer user) {
        // 订单入库
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        //请求支付地址
        String payUrl = requestPayUrl(payType,
                PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build(), user.getPhone());
        // A blank URL stands for every failure in requestPayUrl: a rejected request, a missing
        // checkout entry, or any exception. The method returns code 103 before the record is
        // handed on.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same one-entry map under "UrlAddress" is stored on the record and returned to the
        // client, so both see the same shape.
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * Follows the same flow as getPayUrl, but for the safe-recharge table, with an optional test
     * shortcut and a direct insert in place of rechargeEditSuperName.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
                                      BallPaymentManagement payType, BallPlayer user) {
        // 订单入库
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When apiSwitch is set, testRecharge sees the record first. Any non-null response it
        // gives is returned as is and the provider is never called. A null falls through to the
        // real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        //请求支付地址
        String payUrl = requestPayUrl(payType,
                PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build(), user.getPhone());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // insert is expected to fill in the generated id. A null id counts as a failed save and is
        // reported with the same code 103 as a URL failure, even though the provider has already
        // issued a URL.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }

    /**
     * Returns the checkout URL, or an empty string on any failure. Callers test only for
     * blankness.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam, String phone) {
        String url = paymentManagement.getUstdServer() ;
        try {
            // LinkedHashMap keeps insertion order, so the JSON signed below and the body posted
            // later serialize the same way, and the signature covers the exact bytes sent.
            Map<String, String> payMap = new LinkedHashMap<>();
            // Converts the whole-unit amount string to minor units: "150" becomes 15000.0 and is
            // sent as "15000". A non-numeric amount throws and ends in the catch block.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payParam.getAmount()), 100d);
            payMap.put("merchant_id", paymentManagement.getMerchantNo());
            payMap.put("merchant_order", payParam.getOrderNo());
            payMap.put("amount",  mul.longValue()+"");
            // A leading "254" country code is removed, and a leading 0 is then
            // ensured. For example, "254712345678" becomes "712345678" and is sent as
            // "0712345678".
            String phoneReal = phone.startsWith("254") ? phone.substring(3) : phone;
            payMap.put("content", "Akanin|" + (phoneReal.startsWith("0") ? phoneReal : "0" + phoneReal));
            payMap.put("notifyurl", paymentManagement.getUstdCallback());

            String jsonData = JsonUtil.toJson(payMap);
            // HMAC-SHA512 of the JSON under the merchant's paymentKey. The result travels only in
            // the Secret-Key header, never in the body.
            String sign = WowiSignUtil.simHmacSHA512(jsonData, paymentManagement.getPaymentKey());

            Map<String, String> header = new HashMap<>();
            header.put("Secret-Key", sign);
            apiLog.info("SIM请求支付数据：{},签名串:{}",payMap,sign);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            apiLog.info("SIM请求支付地址:{}", response);
            // A reply that does not parse, or that parses to null, raises an exception here or on
            // isSuccess. The catch block turns it into an empty string.
            PayParamBackDtoLL payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoLL.class);
            if (!payCallBackDto.isSuccess()) {
                return "";
            }
            Map<String, Object> dmap = payCallBackDto.getData();
            // The URL is read from the "checkout" entry of data. A missing, null or blank entry
            // all yield "".
            Object  payUrl = dmap.get("checkout");
            if (payUrl ==null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            return payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns the acknowledgement text for the provider. Bad signatures and type mismatches return
     * "success". Every other path returns "OK", including ignored, duplicate and processed notices
     * and any exception.
     */
    @Override
    public String payCallBack(PayCallBackDtoSIM payCallBackDto, String payNotice) {
        apiLog.info("SIM支付回调：{}:{}", payCallBackDto, payNotice);
        try {
            // Only order_status "1" is processed. Any other status is acknowledged with "OK" and
            // changes nothing.
            if (!"1".equals(payCallBackDto.getOrder_status())) {
                return "OK";
            }
            // Orders with the "SASIM" prefix belong to the safe-recharge table and take their own
            // branch. A null merchant_order throws here and is answered "OK" by the catch block.
            if (payCallBackDto.getMerchant_order().startsWith("SASIM")) {
                return safeRecharge(payCallBackDto, payNotice);
            }
            //找出来该订单
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMerchant_order());
            if (payOrder == null) {
                apiLog.info("SIM无法找到支付订单");
                return "OK";
            }
            // Idempotency check: an existing balance change for this order means it was already
            // credited. Type 1 is used when the recharge type is 1, and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment config must be of type 82. An order created under another
            // provider is rejected even if the notice is otherwise valid.
            if (paymentManagement.getPayType() != 82) {
                apiLog.info("SIM订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The signature is recomputed over the raw payNotice string, not a re-serialized DTO,
            // so the caller must pass the body exactly as received.
            String sign = WowiSignUtil.simHmacSHA512( payNotice, paymentManagement.getPaymentKey());
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("SIM支付回调:签名失败", payCallBackDto);
                return "success";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !(paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo()))) {
                 return "OK";
            }

            String key = "player_pay_callback:" + payCallBackDto.getMerchant_order();
            // Only a TTL below -1 lets the callback continue. Under the usual Redis codes that
            // means no key yet. A key with no expiry (-1) gets 3 seconds so it cannot block
            // forever, and the notice is dropped.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) redisUtil.expire(key, 3);
                return "OK";
            }
            // The first caller raises the counter to 1 and proceeds. A concurrent duplicate in the
            // same 5-second window sees a value above 1 and stops.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // Orders already at status 2 or 3 are left alone. Status 2 is also what this branch
            // writes, so a replayed notice after success does nothing.
            if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
                // real_amount arrives in minor units. It is divided by 100 and multiplied by
                // PLAYER_MONEY_UNIT, so "15000" gives 150.0 times that unit, stored as a long in
                // moneyReal.
                Double mul = BigDecimalUtil.mul(BigDecimalUtil.div(Double.parseDouble(payCallBackDto.getReal_amount()), 100d), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                BallLoggerRecharge edit = BallLoggerRecharge.builder()
                        .id(payOrder.getId())
                        .status(2)
                        .moneyReal(mul.longValue())
                        .build();
                boolean editRes = loggerRechargeService.edit(edit);
                // Crediting and notifications are handed to onIndSuccess, which receives both the
                // edit result and the computed amount.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "OK";
            }
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Runs the same gates as payCallBack against the safe-recharge and safe-change tables.
     * Exceptions go to payCallBack's catch block and become "OK".
     */
    private String safeRecharge(PayCallBackDtoSIM payCallBackDto, String payNotice) throws Exception {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMerchant_order());
        if (payOrder == null) {
            apiLog.info("SIM无法找到支付订单");
            return "OK";
        }
        // Type 1 in the safe-change table marks this order as already settled.
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 82) {
            apiLog.info("SIM订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        String sign = WowiSignUtil.simHmacSHA512(payNotice, paymentManagement.getPaymentKey());
        if (!sign.equals(payCallBackDto.getSign())) {
            apiLog.info("SIM支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !(paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo()))) {
             return "OK";
        }
        String key = "player_pay_callback:" + payCallBackDto.getMerchant_order();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) redisUtil.expire(key, 3);
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "OK";
        }
        if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
            // Stores real_amount divided by 100 as a string, so "15000" becomes "150.0". The whole
            // loaded record goes to editRe, and no status is set here.
            payOrder.setMoneyParam(""+BigDecimalUtil.div(Double.valueOf(payCallBackDto.getReal_amount()), 100d));
            loggerSafeRechargeService.editRe(payOrder);
            return "OK";
        }
        return "OK";
    }

    /**
     * Submits a payout for a withdrawal. behalfMap is the caller's output map: "res" holds the raw
     * reply or an error message, and "timeout" is set to 1 on network timeouts.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
                                      BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl() ;
        String failMessage = null;
        try {
            // usdtMoney is held in player units. Dividing by PLAYER_MONEY_UNIT and multiplying by
            // 100 gives minor units, so a usdtMoney of 150 units is sent as "15000". longValue
            // drops any fraction.
            Double div = BigDecimalUtil.mul(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(),
                    BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()),100d);
            Map<String, Object> payMap = new LinkedHashMap<>();
            payMap.put("merchant_id", ballPayBehalf.getMerchantNo());
            payMap.put("merchant_order", withdrawal.getOrderNo());
            payMap.put("amount", div.longValue()+"");
            // A card with areaType -1 skips the bank lookup, and its content ends with a literal
            // "1" instead of a bank code.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                payMap.put("content", bankCard.getCardName()+"|"+bankCard.getCardNumber()+"|1");
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                // When no bank matches the name in the payout's area, the method returns "e31"
                // before any HTTP call and leaves the withdrawal untouched.
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                // When several banks share the name, the first one returned supplies the code.
                BallBank bank = banks.get(0);
                //收款人姓名│收款人账号│银行Swift码
                payMap.put("content", bankCard.getCardName()+"|"+bankCard.getCardNumber()+"|"+bank.getBankCode());
            }
            payMap.put("notifyurl", ballPayBehalf.getLocalCallback());
            String jsonData = JsonUtil.toJson(payMap);
            String sign = WowiSignUtil.simHmacSHA512(jsonData, ballPayBehalf.getPaymentKey());

            Map<String, String> header = new HashMap<>();
            header.put("Secret-Key", sign);
            apiLog.info("SIM请求代付数据：{},签名:{}",payMap, sign);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));

            apiLog.info("SIM请求代付:{}:{}",response,withdrawal.getOrderNo());
            behalfMap.put("res", response);
            PayParamBackDtoLL payCallBackDto =  JsonUtil.fromJson(response, PayParamBackDtoLL.class);
            // On acceptance the withdrawal moves to status 5, its failure remark is cleared, and
            // behalfId and behalfTime are recorded. behalfCallBack later finds the payout config
            // through that behalfId.
            if (payCallBackDto.isSuccess()) {
                // 请求成功时更改为代付中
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
                // On rejection only the provider's message is stored in remarkFail. The status is
                // left as it was.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getMessage()))
                        .build());
               return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        }catch (ResourceAccessException ex){
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        }catch (SocketTimeoutException ex){
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        }catch (Exception e) {
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // The message is capped at 250 characters before it is stored as remarkFail.
            failMessage = failMessage != null && failMessage.length()>250 ? failMessage.substring(0,250):failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only from the catch blocks. A null failMessage produces "error[null]".
        return BaseResponse.failedWithMsg("error["+failMessage+"]");
    }


    /**
     * Applies a payout notice. The gates run in a fixed order: status, order lookup, final-state
     * checks, config match, IP whitelist, signature, Redis lock. Any gate that fails returns
     * silently, since nothing is sent back.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoSIM payNotice, String notice) {
        apiLog.info("SIM代付回调:{}:{}", payNotice, notice);
        //找出来该订单
        if ("0".equals(payNotice.getOrder_status())) {
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerchant_order());
        if (withdrawal == null) {
            return;
        }
        // A withdrawal at status 8 is never changed by a callback.
        if (withdrawal.getStatus() == 8) {
            return;
        }
        // A balance change of type 12 for this order means the payout was already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // behalfId was written when the payout request was accepted. A missing config, or one not
        // of type 82, stops processing.
        if (ballPayBehalf == null || ballPayBehalf.getPayType2() != 82) {
            apiLog.info("SIM代付订单支付与回调不匹配{}", withdrawal);
            return ;
        }
        // Here the whitelist is checked before the signature, the reverse of the deposit path.
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !(ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo()))) {
            apiLog.info("SIM代付请求IP限制:{}", payNotice.getExtInfo());
            return;
        }
        String sign = null;
        try {
            // If the signature cannot be computed, the notice is dropped without logging.
            sign = WowiSignUtil.simHmacSHA512(notice, ballPayBehalf.getPaymentKey());
        } catch (Exception e) {
            return;
        }
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("SIM代付回调:签名失败", payNotice);
            return;
        }
        // Uses the same key prefix as deposit callbacks, so a deposit and a withdrawal with the
        // same order number would share one lock.
        String key = "player_pay_callback:" + payNotice.getMerchant_order();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) redisUtil.expire(key, 3);
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 is the state this method writes for a completed payout, so a later notice for
        // the same order stops here.
        if (withdrawal.getStatus() == 4) {
            // 重复回调
            apiLog.info("SIM代付回调:重复回调");
            return;
        }
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Status "1" maps to 4 and "2" maps to 6. Either way the edit also records platform_order
        // as behalfNo, "sys" as oker, and the update time.
        if ("1".equals(payNotice.getOrder_status())) {
            edit.setStatus(4);
        } else if ("2".equals(payNotice.getOrder_status())) {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getPlatform_order());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Only a successful edit to status 4 calls onWithdrawalSuccess, passing a freshly loaded
        // player and the current system config.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player,ballPlayerService,ballBalanceChangeService,bankCardService,
                    basePlayerService,ballPlayerReportService,ballPlayerGroupReportService,systemConfigService.getSystemConfig(),
                    loggerCalendarService,ballWithdrawalRiskService);
        }
    }

}
