/*
 * Handles both directions of one payment provider's recharge flow. requestPayUrl builds a signed
 * form post from the stored payment configuration and the order parameters, and returns the
 * provider's payUrl, or an empty string on any failure. payCallBack checks the provider's notice
 * against the stored order, payment configuration, signature and IP whitelist, then marks the
 * order paid and passes the credit step to PlayerPayServiceImplXD.onIndSuccess. Both methods sign
 * the same way: SignUtil.sortData over the fields, then "&key=" plus the payment key, hashed with
 * MD5. A Redis key per order number stops two notices for the same order from being processed
 * together.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.shared.PayCallBackDtoShared;
import com.evredor.ball.bean.dto.api.shared.PayResponseShared;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceShared;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class PlayerPayServiceImplShared implements IPlayerPayServiceShared {

    @Autowired
    private static IApiService apiService;
    @Autowired
    private static BallAdminService adminService;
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
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallPaymentManagementService paymentManagementService;

    @Autowired
    private WebSocketManager webSocketManager;

    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;

    @Autowired
    RestHttpsUtil restHttpsUtil;

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
        // The provider endpoint is read from the payment configuration's UstdServer field, and the
        // callback address from UstdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            // The timestamp is formatted in UTC, so it does not depend on the server's default
            // time zone.
            String time = TimeUtil.longToYmdTimeZone("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));

            payMap.add("merchantNo", paymentManagement.getMerchantNo());
            payMap.add("orderNo", payParam.getOrderNo());
            payMap.add("channelType", paymentManagement.getPaymentCode());
            payMap.add("amount", payParam.getAmount());

            payMap.add("returnUrl", paymentManagement.getReturnUrl());
            payMap.add("notifyUrl", paymentManagement.getUstdCallback());
            payMap.add("timestamp", time);

            Map<String, Object> extraMap = new HashMap<>();
            // The username length and the email's local-part length come from
            // TimeUtil.getRandomNum with ranges 8 to 12 and 4 to 6, so each request gets new
            // values.
            extraMap.put("username", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(8, 12)));
            extraMap.put("email", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(4, 6)).toLowerCase() + "@gmail.com");
            extraMap.put("phone", "910000000000");
            payMap.add("extra", extraMap);

            // toSingleValueMap keeps the first value of each key. The sign field is added only
            // after hashing, so it is never part of the signed string.
            String signStr = SignUtil.sortData(payMap.toSingleValueMap());
            signStr += "&key=" + paymentManagement.getPaymentKey();
            payMap.add("sign", PasswordUtil.genMd5(signStr));

            apiLog.info("SHAREDPAY请求支付数据：{}", payMap);
            String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("SHAREDPAY请求支付地址:{}", response);
            PayResponseShared payCallBackDto = JsonUtil.fromJson(response, PayResponseShared.class);
            // Any non-zero errorCode is a rejection and yields an empty string rather than an
            // error.
            if (payCallBackDto.getErrorCode() != 0) {
                return "";
            }
            Object data = payCallBackDto.getData();
            // data must have been parsed as a JSON object. An array, string or null also yields an
            // empty string.
            if (!(data instanceof Map)) {
                return "";
            }

            Map<String, Object> dataMap = (Map<String, Object>) data;

            Object payUrl = dataMap.get("payUrl");

            if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            return payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String payCallBack(PayCallBackDtoShared payNotice) {
        apiLog.info("SHAREDPAY支付回调：{}",payNotice);

        try {
            // Only state 1 is processed. Every other state is acknowledged with "success" and the
            // order is left unchanged.
            if (payNotice.getState() != 1) {
                return "success";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderNo());
            if (payOrder == null) {
                apiLog.info("SHAREDPAY无法找到支付订单");
                return "success";
            }

            // The balance-change type is 1 when the order type is 1, otherwise 11. A matching
            // record means this order was already credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order must have been created through a payment configuration with pay type 31.
            // Otherwise the notice belongs to a different channel.
            if (paymentManagement.getPayType() != 31) {
                apiLog.info("SHAREDPAY订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The signed field set is rebuilt from the notice and must match the provider's fields
            // exactly. Adding or dropping a field changes the hash and fails every notice.
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchantNo", payNotice.getMerchantNo());
            payMap.put("orderNo", payNotice.getOrderNo());
            payMap.put("pOrderNo", payNotice.getPorderNo());
            payMap.put("amount", payNotice.getAmount());

            payMap.put("timestamp", payNotice.getTimestamp());
            payMap.put("state", payNotice.getState());
            String signStr = SignUtil.sortData(payMap);
            signStr += "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);
            if (!s.equals(payNotice.getSign())) {
                apiLog.info("SHAREDPAY支付回调:签名失败", payNotice);
                return "success";
            }
            // The whitelist applies only when one is configured and is not the literal text
            // "null". The check is a substring match of extInfo within the whitelist string.
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
                //白名单
                if(!paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())){
                    return "success";
                }
            }
            String key = "player_pay_callback:" + payNotice.getOrderNo();
            Object o = redisUtil.get(key);
            if (o != null) {
                return "success";//首次回调处理中
            }
            // incr is atomic, so among concurrent notices only the first sees 1 and continues. The
            // key expires after 5 seconds, after which a repeat is stopped by the balance-change
            // and status checks.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);//有效5秒
            if (incr > 1) {
                return "success";//首次回调处理中
            }
            // Status 2 or 3 means the order is already final, so it is not edited again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }

            // The notice amount is parsed as a double and truncated to a whole number, so "100.75"
            // is stored as moneyReal 100.
            Double mul = Double.valueOf(payNotice.getAmount());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result is passed on, so onIndSuccess can act on whether the status update
            // succeeded.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }
}
