/*
 * Creates payment orders with the SUN gateway and processes its asynchronous payment notices for
 * two kinds of recharge. getPayUrlSafe builds a safe-recharge record, asks requestPayUrl for a
 * hosted payment URL signed with the merchant's MD5 key, and saves the record with that URL.
 * payCallBack takes the gateway notice and sends order numbers starting with "SANU" to
 * safeRecharge; any other order is settled as an ordinary recharge. Both settlement paths run the
 * same checks in the same order: record lookup, existing-change lookup, payment type 18,
 * signature, IP whitelist, a per-order Redis key, then order status.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayResponse;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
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
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceSUN;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class PlayerPayServiceImplSUN implements IPlayerPayServiceSUN {

    /**
     * Request, response and callback traces all go to the logger named API_LOG, not to a per-class
     * logger.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    PlayerServiceImpl playerService;

    @Autowired
    RedisUtil redisUtil;

    @Autowired
    BasePlayerService basePlayerService;

    @Autowired
    IBallLoggerRechargeService loggerRechargeService;

    @Autowired
    RestHttpsUtil restHttpsUtil;

    @Autowired
    private IBallSystemConfigService systemConfigService;

    @Autowired
    IBallPaymentManagementService paymentManagementService;

    @Autowired
    private WebSocketManager webSocketManager;

    @Autowired
    private IApiService apiService;

    @Autowired
    private BallAdminService adminService;

    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;

    @Autowired
    private IBallBankService ballBankService;

    @Autowired
    IBallBankCardService bankCardService;

    @Autowired
    IBallPlayerReportService ballPlayerReportService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;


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


    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;

    @Autowired
    private IBallPayBehalfService payBehalfService;

    @Autowired
    IBallPlayerService ballPlayerService;


    /**
     * Builds the safe-recharge record first, then gets the gateway URL. The record is saved only
     * once a non-blank URL exists, so a failed URL request leaves no row behind. Both failure
     * paths return code 103 with the "rechargeUrlError" message.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // 用户对象 插入表
        BallLoggerSafeRecharge rechargeSafe = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // When the switch holds any non-null value, WowiSignUtil.testRecharge may answer in place
        // of the gateway. A null result from it falls through to the real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse testResponse = WowiSignUtil.testRecharge(rechargeSafe, loggerSafeRechargeService);
            if (testResponse != null) {
                return testResponse;
            }
        }


        // The amount is truncated toward zero before sending: a money of 100.9 becomes "100",
        // which requestPayUrl then sends as 100.0.
        String payUrl = requestPayUrl(payType,
                PayParamDtoFast.builder()
                        .orderNo(orderId)
                        .amount(String.valueOf(money.intValue()))
                        .username(currentUser.getUserId().toString())
                        .build());

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        // The URL is wrapped under the key "UrlAddress". The same map is stored on the record and
        // returned to the caller.
        Map payUrlMap = new HashMap();
        payUrlMap.put("UrlAddress", payUrl);
        rechargeSafe.setPayUrl(payUrlMap);
        loggerSafeRechargeService.insert(rechargeSafe);
        // A non-null id after insert is taken as proof that the row was written.
        if (rechargeSafe.getId() != null) {
            return BaseResponse.successWithData(payUrlMap);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

    }


    /**
     * Posts a form to the payment's getUstdServer address and returns the gateway's payInfo URL.
     * Any failure returns an empty string: a rejected response, a blank payInfo or a thrown
     * exception. Callers therefore only need a blank check.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
        apiLog.info("SUN请求支付订单：{}", payRequest);
        String url = paymentManagement.getUstdServer();
        try {

            // order_date is the server's current local time, formatted to the second.
            String date = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            // 组装请求参数
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("version", "1.0");
            data.add("mch_id", paymentManagement.getMerchantNo());
            data.add("notify_url", paymentManagement.getUstdCallback());
            data.add("mch_order_no", payRequest.getOrderNo());
            data.add("pay_type", paymentManagement.getPaymentCode());
            // payRequest.getAmount() must parse as a number. A non-numeric amount throws here,
            // which is caught below and yields "".
            data.add("trade_amount", Double.valueOf(payRequest.getAmount()));
            data.add("order_date", date);
            data.add("goods_name", paymentManagement.getGoodsName());
            // 签名
            String signSource = SignUtil.sortData(data.toSingleValueMap());
            apiLog.info("SUN请求签名数据：{}", signSource);
            // The key is appended after the parameter string, and the whole string is hashed. For
            // example, a parameter string "a=1&b=2" is hashed as "a=1&b=2&key=" plus the payment
            // key.
            signSource = signSource + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signSource).toLowerCase();
            // sign and sign_type are added after hashing, so they are never part of the signed
            // string.
            data.add("sign", sign);
            data.add("sign_type", "MD5");
            apiLog.info("SUN请求支付数据：{}", data.toSingleValueMap());
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("SUN请求支付响应:{}", response);

            // Any exception from the request, the JSON parse or a missing response object is
            // caught below, and the method falls through to "".
            SunPayResponse payCallBackDto = JsonUtil.fromJson(response, SunPayResponse.class);
            // Both conditions are needed: respCode must be "SUCCESS" and tradeResult must be "1".
            // Any other combination skips to the empty return.
            if ("SUCCESS".equals(payCallBackDto.getRespCode()) && "1".equals(payCallBackDto.getTradeResult())) {
                String payInfoUrl = payCallBackDto.getPayInfo();
                apiLog.info("SUN请求支付成功:{}", payInfoUrl);

                // 返回url
                if (StringUtils.isBlank(payInfoUrl)) {
                    return "";
                }
                return payInfoUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Every path returns "success", including rejections, bad signatures and exceptions. The reply
     * therefore never shows whether the order was settled. Only the logs and the stored records
     * show the outcome.
     */
    @Override
    public String payCallBack(SunPayCallBack payNotice) {
        apiLog.info("SUN支付回调：{}", payNotice);
        try {
            // Only a tradeResult of "1" is processed. Any other notice is acknowledged and ignored
            // before any lookup.
            if (!"1".equals(payNotice.getTradeResult())) {
                return "success";
            }

            // The order-number prefix alone decides which table is settled. Prefixed orders never
            // reach the recharge lookup below.
            if (payNotice.getMchOrderNo().startsWith("SANU")) {
                return this.safeRecharge(payNotice);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMchOrderNo());

            if (payOrder == null) {
                return "success";
            }

            // An existing balance change for this player and order means the order was already
            // credited. The change type looked up is 1 when the order type is 1, and 11 for every
            // other order type.
            BallBalanceChange byOrderId = this.ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's stored payment must be of type 18; otherwise the notice belongs to a
            // different channel and is dropped.
            if (paymentManagement.getPayType() != 18) {
                apiLog.info("SUN订单支付与回调不匹配{}", payOrder);
                return "success";
            }


            // 检验签名
            Map<String, Object> data = new HashMap<>();
            // These seven notice fields make up the signed string, combined with the stored
            // payment key the same way requestPayUrl signs. sign and ext are left out. A notice
            // whose sign differs from the lowercase MD5 is dropped.
            data.put("tradeResult", payNotice.getTradeResult());
            data.put("mchId", payNotice.getMchId());
            data.put("mchOrderNo", payNotice.getMchOrderNo());
            data.put("oriAmount", payNotice.getOriAmount());
            data.put("amount", payNotice.getAmount());
            data.put("orderDate", payNotice.getOrderDate());
            data.put("orderNo", payNotice.getOrderNo());
            String signString = SignUtil.sortData(data);
            signString = signString + "&key=" + paymentManagement.getPaymentKey();
            String expectedSign = PasswordUtil.genMd5(signString).toLowerCase();
            if (!expectedSign.equals(payNotice.getSign())) {
                apiLog.info("SUN支付回调:签名失败", payNotice);
                return "success";
            }

            // The whitelist applies only when it is non-blank and not the literal text "null". The
            // ext value then has to appear as a substring of the whitelist string.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // 防止同一订单短时间内重复回调
            String key = "player_pay_callback:" + payNotice.getMchOrderNo();
            // Any expiry result of -1 or above stops the callback here. A result of -1 first gets
            // a 3-second expiry, so a key without one cannot block the order for good.
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            // Two notices can both pass the expiry check. The increment decides between them: only
            // the call that sees 1 continues. The key then expires after 5 seconds.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            // Orders already in status 2 or 3 are left untouched, so a late repeat cannot
            // overwrite them.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            // The notice amount is scaled by PLAYER_MONEY_UNIT. The result is truncated to a long
            // for moneyReal, and the order is set to status 2.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The completed edit, its boolean result and the scaled amount are all handed on. Any
            // work after the status change happens in PlayerPayServiceImplXD.onIndSuccess.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            // Exceptions are only printed. The notice is still acknowledged below, so a failed
            // settlement is not reported back to the gateway.
            e.printStackTrace();
        }
        return "success";
    }



    /**
     * Runs the same check chain as payCallBack, but against safe-recharge records and safe
     * changes. It reaches this point only for "SANU" orders whose tradeResult is already "1".
     */
    private String safeRecharge(SunPayCallBack payNotice) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getMchOrderNo());

            if (payOrder == null) {
                return "success";
            }

            // The safe-change lookup always uses type 1, whatever the record's own type.
            BallSafeChange byOrderId = this.safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 18) {
                apiLog.info("SUN订单支付与回调不匹配{}", payOrder);
                return "success";
            }


            // 检验签名
            Map<String, Object> data = new HashMap<>();
            data.put("tradeResult", payNotice.getTradeResult());
            data.put("mchId", payNotice.getMchId());
            data.put("mchOrderNo", payNotice.getMchOrderNo());
            data.put("oriAmount", payNotice.getOriAmount());
            data.put("amount", payNotice.getAmount());
            data.put("orderDate", payNotice.getOrderDate());
            data.put("orderNo", payNotice.getOrderNo());
            String signString = SignUtil.sortData(data);
            signString = signString + "&key=" + paymentManagement.getPaymentKey();
            String expectedSign = PasswordUtil.genMd5(signString).toLowerCase();
            if (!expectedSign.equals(payNotice.getSign())) {
                apiLog.info("SUN支付回调:签名失败", payNotice);
                return "success";
            }

            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // 防止同一订单短时间内重复回调
            String key = "player_pay_callback:" + payNotice.getMchOrderNo();
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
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
            // Unlike the ordinary path, the raw notice amount string is stored without scaling.
            // Any settlement from here on is done by editRe.
            payOrder.setMoneyParam(payNotice.getAmount());
            this.loggerSafeRechargeService.editRe(payOrder);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }


}
