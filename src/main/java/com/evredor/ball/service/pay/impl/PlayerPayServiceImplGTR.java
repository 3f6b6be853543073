/*
 * Connects players to the GTR payment gateway. requestPayUrl signs a JSON order with an MD5 over
 * sorted parameters plus the merchant key and posts it. getPayUrlSafe uses it to open a
 * safe-recharge order, storing the record only after a link comes back. payCallBack handles
 * gateway notifications: order numbers starting with "SAGR" go to safeRecharge, all others to the
 * recharge log. Both paths run the same chain of checks (existing change record, pay type 31,
 * signature, white IP, a short Redis lock) before touching the order, and both use the same Redis
 * key namespace.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.gtr.PayCallBackDtoGtr;
import com.evredor.ball.bean.dto.api.egy.gtr.PayParamBackDtoGtr;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceGTR;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplGTR implements IPlayerPayServiceGTR {

    /**
     * Request, response and callback traces all go to the named API_LOG logger rather than a class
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
    IBallSystemConfigService systemConfigService;

    @Autowired
    IBallPaymentManagementService paymentManagementService;

    @Autowired
    private WebSocketManager webSocketManager;

    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;


    @Resource
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;

    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The gateway endpoint comes from the ustdServer field of the payment configuration, and
        // the notify address from ustdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mchId", paymentManagement.getMerchantNo());
            payMap.put("passageId", paymentManagement.getPaymentCode());
            // The amount string is parsed to a Double before format2, so a malformed amount
            // throws, lands in the catch block and yields an empty string.
            payMap.put("orderAmount", BigDecimalUtil.format2(Double.valueOf(payParam.getAmount())));
            payMap.put("orderNo", payParam.getOrderNo());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // The signature covers only the five fields already in the map. sign is added
            // afterwards so it is never part of its own input, and the MD5 hex is lower-cased
            // before sending.
            String signStr = SignUtil.sortData(payMap);
            String s = PasswordUtil.genMd5(signStr + "&key=" + paymentManagement.getPaymentKey()).toLowerCase();
            payMap.put("sign", s);
            apiLog.info("GTR请求支付数据：{},签名串:{}", payMap, signStr);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("GTR请求支付地址:{}", response);
            PayParamBackDtoGtr payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoGtr.class);
            // 返回参数
            if (payCallBackDto.getCode() != 200) return "";
            Object data = payCallBackDto.getData();
            if (!(data instanceof Map)) return "";
            Map<String, Object> result = (Map<String, Object>) data;
            Object link = result.get("payUrl");
            // 充值链接
            if (link == null || StringUtils.isBlank(link.toString())) return "";
            return link.toString();
        } catch (Exception e) {
            // Exceptions from the HTTP call or JSON parsing are only printed, after which the
            // method falls through to the empty-string result.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The safe-recharge record is built first but is inserted only once a payment link exists,
        // so a failed request leaves no record.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        //是否走测试接口
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // money.intValue() truncates toward zero, so 99.9 is sent as "99" and then formatted from
        // 99.0.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The link is wrapped under UrlAddress, and this same map is both saved on the record and
        // returned to the client.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    @Override
    public String payCallBack(PayCallBackDtoGtr payCallBackDto) {
        apiLog.info("GTR支付回调：{}", payCallBackDto);
        try {
            // Only a payStatus of 1 is processed. Every other status is acknowledged with OK and
            // changes nothing.
            if (payCallBackDto.getPayStatus() != 1) {
                return "OK";
            }
            // The order-number prefix alone decides whether the callback belongs to the
            // safe-recharge log or the recharge log.
            if (payCallBackDto.getOrderNo().startsWith("SAGR")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
            if (payOrder == null) {
                apiLog.info("GTR无法找到支付订单");
                return "OK";
            }
            // An existing balance change for this order means it was already applied. The change
            // type looked up is 1 when the recharge type is 1, and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());

            if (byOrderId != null)
                return "OK";
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment configuration must have pay type 31. It also supplies the key
            // used to verify the signature below.
            if (paymentManagement.getPayType() != 31) {
                apiLog.info("GTR订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The expected signature is rebuilt from the five callback fields with the same scheme
            // used when requesting the URL (sorted parameters, &key=, lower-case MD5) and must
            // equal the received sign exactly.
            Map<String, Object> data = new HashMap<>();
            data.put("orderNo", payCallBackDto.getOrderNo());
            data.put("tradeNo", payCallBackDto.getTradeNo());
            data.put("orderAmount", payCallBackDto.getOrderAmount());
            data.put("realAmount", payCallBackDto.getRealAmount());
            data.put("payStatus", payCallBackDto.getPayStatus());
            String s1 = SignUtil.sortData(data);
            s1 += "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toLowerCase();
            if (!s.equals(payCallBackDto.getSign())) {
                apiLog.info("GTR支付回调:签名失败{}", payCallBackDto);
                return "success";
            }
            // A white list that is neither blank nor the literal text null must contain the
            // callback's extInfo value; otherwise the callback is ignored.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
            // getExpire follows the Redis TTL convention: -2 when the key is absent, -1 when it
            // has no expiry, otherwise the remaining seconds. Any existing key means another
            // callback for this order is in progress. A key left without expiry is given 3 seconds
            // so it cannot block later callbacks indefinitely.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) redisUtil.expire(key, 3);
                return "OK";
            }
            // The increment followed by a 5-second expiry acts as a short lock. If two callbacks
            // pass the TTL check together, only the one that reads 1 continues.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) return "OK";
            // 更新订单状态
            if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
                // realAmount is scaled by PLAYER_MONEY_UNIT and truncated by longValue. With a
                // unit of 100, "12.505" gives 1250.5 and is stored as 1250.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getRealAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();

                // The edit result is passed on, together with the order, payment settings, scaled
                // amount and needed services, to PlayerPayServiceImplXD.onIndSuccess.
                boolean editRes = loggerRechargeService.edit(edit);
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul,
                        edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "OK";
            } else {
                return "OK";
            }
        } catch (Exception e) {
            // Any failure is printed and still answered with OK.
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Repeats the callback checks against the safe-recharge log. The existing-record check looks
     * for a safe change of type 1, and the Redis lock uses the same player_pay_callback: prefix as
     * the other path.
     */
    private String safeRecharge(PayCallBackDtoGtr payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
        if (payOrder == null) {
            apiLog.info("GTR无法找到支付订单");
            return "OK";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null)
            return "OK";
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 31) {
            apiLog.info("GTR订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        Map<String, Object> data = new HashMap<>();
        data.put("orderNo", payCallBackDto.getOrderNo());
        data.put("tradeNo", payCallBackDto.getTradeNo());
        data.put("orderAmount", payCallBackDto.getOrderAmount());
        data.put("realAmount", payCallBackDto.getRealAmount());
        data.put("payStatus", payCallBackDto.getPayStatus());
        String s1 = SignUtil.sortData(data);
        s1 += "&key=" + paymentManagement.getPaymentKey();
        String s = PasswordUtil.genMd5(s1).toLowerCase();
        if (!s.equals(payCallBackDto.getSign())) {
            apiLog.info("GTR支付回调:签名失败{}", payCallBackDto);
            return "success";
        }
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
        String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) redisUtil.expire(key, 3);
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) return "OK";
        if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {

            // No scaling happens here. The raw realAmount string is stored as moneyParam, and the
            // order is then passed to editRe.
            payOrder.setMoneyParam(payCallBackDto.getRealAmount());
            loggerSafeRechargeService.editRe(payOrder);
            return "OK";
        } else {

            return "OK";

        }
    }
}
