package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.mp.MpPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceMP;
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

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MP 充值 (pay type 13, safe-box orders prefixed SAPM).
 */
@Service
public class PlayerPayServiceImplMP implements IPlayerPayServiceMP {

    private static final int PAY_TYPE = 13;
    private static final String SAFE_PREFIX = "SAPM";

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    RedisUtil redisUtil;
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
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue()))
                .username(currentUser.getUsername()).playerId(currentUser.getId()).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    /**
     * Posts the signed order as JSON to the channel's server; the answer {"code":200,
     * "data":{"payUrl":...}} gives the pay page, anything else "".
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchantNo", paymentManagement.getMerchantNo());
            payMap.put("orderNo", payParam.getOrderNo());
            payMap.put("amount", BigDecimalUtil.format2(Double.parseDouble(payParam.getAmount())));
            payMap.put("channelCode", paymentManagement.getPaymentCode());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            payMap.put("sign", PasswordUtil.genMd5(SignUtil.sortData(payMap) + "&key=" + paymentManagement.getPaymentKey()).toLowerCase());
            apiLog.info("MP请求支付数据：{}", payMap);
            String response = HttpUtil.doPost(paymentManagement.getUstdServer(), null, JsonUtil.toJson(payMap));
            apiLog.info("MP请求支付地址:{}", response);
            Map res = JsonUtil.fromJson(response, Map.class);
            if (!Integer.valueOf(200).equals(res.get("code")) || !(res.get("data") instanceof Map)) {
                return "";
            }
            Object payUrl = ((Map) res.get("data")).get("payUrl");
            return payUrl == null ? "" : payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String payCallBack(MpPayCallBack payNotice) {
        apiLog.info("MP支付回调：{}", payNotice);
        try {
            if (!"1".equals(payNotice.getStatus()) || StringUtils.isBlank(payNotice.getOrderNo())) {
                return "success";
            }
            if (payNotice.getOrderNo().startsWith(SAFE_PREFIX)) {
                safeRecharge(payNotice);
                return "success";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderNo());
            if (payOrder == null) {
                apiLog.info("MP无法找到支付订单");
                return "success";
            }
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() != null && payOrder.getType() == 1 ? 1 : 11,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null || !firstNotice(payNotice.getOrderNo())) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (!accepted(paymentManagement, payNotice) || payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payNotice.getPayAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }

    private void safeRecharge(MpPayCallBack payNotice) throws Exception {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderNo());
        if (payOrder == null) {
            apiLog.info("MP无法找到保险箱支付订单");
            return;
        }
        if (safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId()) != null
                || !firstNotice(payNotice.getOrderNo())) {
            return;
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (!accepted(paymentManagement, payNotice) || payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return;
        }
        payOrder.setMoneyParam(payNotice.getPayAmount());
        loggerSafeRechargeService.editRe(payOrder);
    }

    /**
     * Only the first of repeated notices for an order within 5 seconds goes on.
     */
    private boolean firstNotice(String orderNo) {
        String key = "player_pay_callback:" + orderNo;
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return false;
        }
        long count = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        return count == 1;
    }

    /**
     * The order's channel is this one, the signature matches its key and the caller is on its white
     * list (when one is set).
     */
    private boolean accepted(BallPaymentManagement paymentManagement, MpPayCallBack payNotice) {
        if (paymentManagement == null || !Integer.valueOf(PAY_TYPE).equals(paymentManagement.getPayType())) {
            apiLog.info("MP订单支付与回调不匹配{}", payNotice);
            return false;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("merchantNo", payNotice.getMerchantNo());
        data.put("orderNo", payNotice.getOrderNo());
        data.put("sysOrderNo", payNotice.getSysOrderNo());
        data.put("amount", payNotice.getAmount());
        data.put("payAmount", payNotice.getPayAmount());
        data.put("status", payNotice.getStatus());
        String sign = PasswordUtil.genMd5(SignUtil.sortData(data) + "&key=" + paymentManagement.getPaymentKey()).toLowerCase();
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("MP支付回调:签名失败{}", payNotice);
            return false;
        }
        String whiteIp = paymentManagement.getWhiteIp();
        return StringUtils.isBlank(whiteIp) || "null".equals(whiteIp)
                || (payNotice.getExt() != null && whiteIp.contains(payNotice.getExt()));
    }
}
