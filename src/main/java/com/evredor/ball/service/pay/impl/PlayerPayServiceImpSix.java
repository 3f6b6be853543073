/*
 * Creates payment orders with the SIX gateway and settles recharge orders from its asynchronous
 * callbacks. requestPayUrl posts a signed form built from a payment-management record and the
 * player's request, and returns the gateway's pay URL or an empty string. payCallBack accepts only
 * a paid notice whose order exists and has no balance change yet, whose pay type is 36, whose MD5
 * sign matches and whose ext field passes the optional whitelist. It then takes a short Redis
 * guard keyed on the remark, marks the recharge record as status 2 and hands off to
 * PlayerPayServiceImplXD.onIndSuccess.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.pak.six.SixPayCallBack;
import com.evredor.ball.bean.dto.api.pak.six.SixPayResponse;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceSix;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class PlayerPayServiceImpSix implements IPlayerPayServiceSix {

    /**
     * All request, response and callback traces go to the shared logger named API_LOG rather than
     * a per-class logger.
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

    /**
     * Builds the order form, signs it and posts it to the management record's getUstdServer
     * address; any failure yields an empty string rather than an exception.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
        String url = paymentManagement.getUstdServer();

        try {
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            // The decimal amount string is multiplied by PLAYER_MONEY_UNIT and truncated to a
            // long: 12.5 with a unit of U is sent as the whole part of 12.5 × U.
            long amount = Double.valueOf(BigDecimalUtil.mul(Double.valueOf(payRequest.getAmount()).doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())).longValue();
            data.add("appId", paymentManagement.getMerchantNo());
            data.add("version", "1.0");
            data.add("amount", amount);
            data.add("customOrderId", payRequest.getOrderNo());
            data.add("notifyUrl", paymentManagement.getUstdCallback());
            data.add("callbackUrl", paymentManagement.getReturnUrl());
            data.add("payType", "PKR");
            data.add("remark", payRequest.getUsername());
            data.add("responseType", "JSON");
            // This ip literal is repeated verbatim in the signature string below, so the two must
            // change together.
            data.add("ip", "203.0.113.60");
            data.add("name", "Kamal");
            data.add("phone", "920000000000");

            // The sign covers appId, version, amount, order number, notify URL, return URL,
            // username, the ip literal and the payment key, concatenated in that order with no
            // separators; payType, responseType, name and phone are sent unsigned.
            String s = paymentManagement.getMerchantNo() + "1.0" + amount +
                    payRequest.getOrderNo() + paymentManagement.getUstdCallback() +
                    paymentManagement.getReturnUrl() + payRequest.getUsername() +
                    "203.0.113.60" +
                    paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toLowerCase();

            data.add("sign", sign);

            apiLog.info("SIX:{},提交数据:{}", payRequest, data.toSingleValueMap());
            // The gateway expects form encoding, which is why a MultiValueMap is used instead of a
            // JSON body.
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("SIX请求支付响应:{}", response);

            SixPayResponse payCallBackDto = JsonUtil.fromJson(response, SixPayResponse.class);
            // Only code 1 counts as success; any other code, a missing or blank payUrl, or an
            // exception all return an empty string.
            if (payCallBackDto.getCode() != 1) return "";

            Map<String, Object> payData = payCallBackDto.getData();
            if (payData.get("payUrl") == null)
                return "";

            String urls = payData.get("payUrl").toString();
            if (StringUtils.isBlank(urls))
                return "";
            apiLog.info("SIX请求支付成功:{}", payData);
            return urls;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every path, including rejections and caught exceptions, answers "success".
     */
    @Override
    public String payCallBack(SixPayCallBack payNotice) {
        apiLog.info("SIX支付回调：{}", payNotice);
        try {
            if (payNotice.getStatus() != 1) //未支付或其它不做处理
                return "success";
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getCustomOrderId());
            if (payOrder == null) return "success";
            // If a balance change already exists for this order, it was settled earlier; type 1
            // orders are looked up under 1 and all others under 11.
            BallBalanceChange byOrderId =
                    ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null)
                return "success";

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // A callback for an order placed through a channel whose pay type is not 36 is logged
            // and ignored.
            if (paymentManagement.getPayType() != 36) {
                apiLog.info("SIX订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The verification string joins appId, status, customOrderId, amount, realAmount,
            // payTime, remark and the key in this fixed order before MD5 hashing.
            String s = payNotice.getAppId() + payNotice.getStatus() + payNotice.getCustomOrderId() +
                    payNotice.getAmount() + payNotice.getRealAmount() + payNotice.getPayTime() + payNotice.getRemark() +
                    paymentManagement.getPaymentKey();
            s = PasswordUtil.genMd5(s).toLowerCase();
            if (!s.equals(payNotice.getSign())) {
                apiLog.info("SIX支付回调:签名失败", payNotice);
                return "success";
            }
            // An empty or literal "null" whitelist disables the check; otherwise ext must occur as
            // a substring of the stored list.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }

            // The key is per remark, which requestPayUrl fills with the username.
            String key = "player_pay_callback:" + payNotice.getRemark();
            long o = redisUtil.getExpire(key);
            // A TTL of -1 or more is treated as the key already existing, so the callback is
            // skipped. A key with no expiry (-1) gets 3 seconds so it cannot block later callbacks
            // indefinitely.
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            // Only the caller whose increment returns 1 continues. The 5-second expiry releases
            // the guard afterwards.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            // Status 2 is what this method writes on success, so an order already at 2 or 3 is
            // left alone.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }

            // The amount is cut to a whole number before scaling, so 99.9 is credited as 99 ×
            // PLAYER_MONEY_UNIT.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount().longValue()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result is passed along rather than checked here, so onIndSuccess receives
            // both the update and whether it was stored.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return "success";
        }
    }

}
