/*
 * Runs both halves of a deposit once for several pay channels: asking the channel for a pay page
 * and crediting its paid notice. getPayUrlSafe records a safe-box order only when the subclass's
 * payUrl, usually through postOrder, yields a page. handleNotice checks that a notice is paid and
 * sends safe-box orders aside by prefix. It then gates each order on an existing ledger row, on
 * accepted (channel, signature, white list), on firstNotice (a Redis key per order) and on the
 * order's own status. Subclasses supply the constructor values and payUrl, and may override
 * payUrlOf to read another answer shape.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.IndPayNotice;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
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

/**
 * Shared flow of the channels that post a signed JSON order and answer with an IndPayNotice (MP,
 * WEB, TNZ, XD, IN, IN3): the safe-box recharge, the pay-url request and the deposit notice. A
 * channel gives its pay type, the prefix of its safe-box orders and the name its log lines carry.
 */
public abstract class AbstractIndPayService {

    private final Logger apiLog = LoggerFactory.getLogger("API_LOG");

    /**
     * accepted compares this with the order's payment management payType, so a notice is credited
     * only by the service of the channel the order was placed with.
     */
    private final int payType;
    private final String safePrefix;
    private final String name;

    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private IBallLoggerRechargeService loggerRechargeService;
    @Autowired
    private IBallSystemConfigService systemConfigService;
    @Autowired
    private IBallPaymentManagementService paymentManagementService;
    @Autowired
    private WebSocketManager webSocketManager;
    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;
    @Resource
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    private IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;

    protected AbstractIndPayService(int payType, String safePrefix, String name) {
        this.payType = payType;
        this.safePrefix = safePrefix;
        this.name = name;
    }

    /**
     * The pay page for the order, through the channel's own requestPayUrl; "" when none.
     */
    protected abstract String payUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payment);

    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // Any non-null apiSwitch lets WowiSignUtil.testRecharge answer first; only a null answer
        // from it falls through to the real channel.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        String payUrl = payUrl(currentUser, money, orderId, payType);
        // Nothing is stored when the channel gives no page, so a failed request leaves no safe-box
        // order behind.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // A null id after insert is taken as a failed insert and answered like a missing pay page.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    /**
     * Posts the signed order as JSON to the channel's server; the answer {"code":200,
     * "data":{"payUrl":...}} gives the pay page, anything else "".
     */
    protected String postOrder(BallPaymentManagement paymentManagement, String orderNo, String amount) {
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchantNo", paymentManagement.getMerchantNo());
            payMap.put("orderNo", orderNo);
            // The amount text is parsed and reformatted by format2 before signing, so the signed
            // amount and the sent amount are the same value.
            payMap.put("amount", BigDecimalUtil.format2(Double.parseDouble(amount)));
            payMap.put("channelCode", paymentManagement.getPaymentCode());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // The sign is added last, so it is computed over the other five fields only; the
            // channel key is appended as "&key=" and the MD5 is lowercased.
            payMap.put("sign", PasswordUtil.genMd5(SignUtil.sortData(payMap) + "&key=" + paymentManagement.getPaymentKey()).toLowerCase());
            apiLog.info(name + "请求支付数据：{}", payMap);
            String response = HttpUtil.doPost(paymentManagement.getUstdServer(), null, JsonUtil.toJson(payMap));
            apiLog.info(name + "请求支付地址:{}", response);
            Map res = JsonUtil.fromJson(response, Map.class);
            // code is compared as an Integer 200, so a code of another type or value, or a data
            // part that is not a JSON object, gives "".
            if (!Integer.valueOf(200).equals(res.get("code")) || !(res.get("data") instanceof Map)) {
                return "";
            }
            return payUrlOf((Map) res.get("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The pay page named in the answer's data, "" when none.
     */
    protected String payUrlOf(Map data) throws Exception {
        // Protected and allowed to throw, so a channel can read a differently named field; an
        // exception lands in the catch of postOrder and gives "".
        Object payUrl = data.get("payUrl");
        return payUrl == null ? "" : payUrl.toString();
    }

    /**
     * Credits a paid notice once: safe-box orders (by prefix) through the safe-box ledger, the rest
     * through onIndSuccess. Every outcome is answered the same by the caller.
     */
    protected void handleNotice(IndPayNotice payNotice) {
        apiLog.info(name + "支付回调：{}", payNotice);
        try {
            // Only status "1" with an order number goes on; every other notice ends quietly.
            if (!"1".equals(payNotice.getStatus()) || StringUtils.isBlank(payNotice.getOrderNo())) {
                return;
            }
            if (payNotice.getOrderNo().startsWith(safePrefix)) {
                safeRecharge(payNotice);
                return;
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderNo());
            if (payOrder == null) {
                apiLog.info(name + "无法找到支付订单");
                return;
            }
            // A balance change for this order and player, of type 1 for orders of type 1 and type
            // 11 otherwise, means the order is already credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() != null && payOrder.getType() == 1 ? 1 : 11,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return;
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The checks short-circuit in order: a notice that fails accepted never reaches
            // firstNotice and so takes no Redis slot for the order. Status 2 or 3 marks an order
            // already finished.
            if (!accepted(paymentManagement, payNotice) || !firstNotice(payNotice.getOrderNo()) || payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return;
            }
            // The credited sum is the channel's payAmount, not the ordered amount, scaled to the
            // smallest money unit and stored as moneyReal.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payNotice.getPayAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The order row is already marked paid at this point; whether that write took is
            // handed on as editRes, together with the services, to onIndSuccess.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void safeRecharge(IndPayNotice payNotice) throws Exception {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderNo());
        if (payOrder == null) {
            apiLog.info(name + "无法找到保险箱支付订单");
            return;
        }
        // A type 1 entry in the safe-box change ledger for this order and player means it is
        // already credited.
        if (safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId()) != null) {
            return;
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (!accepted(paymentManagement, payNotice) || !firstNotice(payNotice.getOrderNo()) || payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return;
        }
        // The paid amount travels to editRe as the moneyParam text.
        payOrder.setMoneyParam(payNotice.getPayAmount());
        loggerSafeRechargeService.editRe(payOrder);
    }

    /**
     * Only the first of repeated notices for an order within 5 seconds goes on.
     */
    private boolean firstNotice(String orderNo) {
        String key = "player_pay_callback:" + orderNo;
        // An expiry of -1 or more is read as a live key, so a later notice for the same order
        // within the window stops here. A key found without expiry (-1) is given 3 seconds so it
        // cannot hold the order back for good.
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return false;
        }
        // For a new key incr returns 1 and the key gets a 5-second life; a notice racing in
        // between sees a count of 2 and is turned away.
        long count = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        return count == 1;
    }

    /**
     * The order's channel is this one, the signature matches its key and the caller is on its white
     * list (when one is set).
     */
    private boolean accepted(BallPaymentManagement paymentManagement, IndPayNotice payNotice) {
        if (paymentManagement == null || !Integer.valueOf(payType).equals(paymentManagement.getPayType())) {
            apiLog.info(name + "订单支付与回调不匹配{}", payNotice);
            return false;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("merchantNo", payNotice.getMerchantNo());
        data.put("orderNo", payNotice.getOrderNo());
        data.put("sysOrderNo", payNotice.getSysOrderNo());
        data.put("amount", payNotice.getAmount());
        data.put("payAmount", payNotice.getPayAmount());
        data.put("status", payNotice.getStatus());
        // Signed the same way as postOrder: the six notice fields, the key appended as "&key=",
        // MD5, lowercased.
        String sign = PasswordUtil.genMd5(SignUtil.sortData(data) + "&key=" + paymentManagement.getPaymentKey()).toLowerCase();
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info(name + "支付回调:签名失败{}", payNotice);
            return false;
        }
        String whiteIp = paymentManagement.getWhiteIp();
        // A blank white list or the text "null" lets any caller through; otherwise the notice's
        // ext value must occur as a substring of whiteIp.
        return StringUtils.isBlank(whiteIp) || "null".equals(whiteIp)
                || (payNotice.getExt() != null && whiteIp.contains(payNotice.getExt()));
    }
}
