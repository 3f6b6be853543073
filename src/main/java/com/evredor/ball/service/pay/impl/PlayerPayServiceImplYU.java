/*
 * Handles deposits through the YU channel for orders whose payment config has pay type 21.
 * getPayUrlSafe records a safe-box order and gets a link from requestPayUrl. requestPayUrl posts a
 * JSON body signed with an uppercased genMd5 over SignUtil.sortData's rendering plus the key, and
 * reads data.url from the reply. payCallBack accepts only notices with status "success" and sends
 * SAUY orders to safeRecharge. For other orders it checks the ledger, the pay type, whiteIp, the
 * signature and a short-lived redis key, then marks the order paid and credits it through
 * PlayerPayServiceImplXD.onIndSuccess. Amounts travel in whole units both ways.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ind.yu.YuPayCallBack;
import com.evredor.ball.bean.dto.api.ind.yu.YuPayResponse;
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
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceYU;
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

@Service
public class PlayerPayServiceImplYU implements IPlayerPayServiceYU {

    /**
     * Request and callback traces share the "API_LOG" logger with the other channels.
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
     * The record is built first and stored only after a non-blank link is placed in its payUrl
     * map. A blank link, or an insert that sets no id, both end in code 103.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // A non-null apiSwitch hands the record to WowiSignUtil.testRecharge. Only a null answer
        // from it lets the channel request go ahead.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // Only the order number and the whole-unit amount go out, the amount cut by intValue so
        // that 99.9 becomes "99". No player name or id is sent.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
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
     * Returns the channel's payment link. It returns "" when the reply code is not 0, data is not
     * a map, url is missing or blank, or anything throws; getPayUrlSafe checks for that "".
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            // The amount goes into both the sign input and the body as a Double, so "100" becomes
            // 100.0.
            payMap.put("amount", Double.valueOf(payParam.getAmount()));
            payMap.put("merchantId", paymentManagement.getMerchantNo());
            payMap.put("merchantOrderNo", payParam.getOrderNo());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // The sign covers only these four fields. sign is added to the map after signing, so
            // it never signs itself.
            String signStr = SignUtil.sortData(payMap);
            // logged form of the sign string, without the merchant key
            String signStrLog = signStr;
            signStr = signStr + "&key=" + paymentManagement.getPaymentKey();
            // The key is appended as "&key=" after the rendered fields, and the digest is
            // uppercased before it is sent.
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            payMap.put("sign", sign);
            apiLog.info("YU请求支付数据：{}", payMap);
            apiLog.info("YU请求支付签名串：{}", signStrLog);
            // The body is the JSON of the whole map, sign included, posted to the ustdServer
            // address from the payment config.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("YU请求支付地址:{}", response);
            YuPayResponse payCallBackDto = JsonUtil.fromJson(response, YuPayResponse.class);
            if (payCallBackDto.getCode() != 0) {
                return "";
            }
            // data arrives untyped, so it must be a Map holding a non-blank "url". Any other shape
            // counts as no link.
            Object data = payCallBackDto.getData();
            if (!(data instanceof Map)) {
                return "";
            }
            Map<String, Object> dmap = (Map) data;
            Object url1 = dmap.get("url");
            if (url1 == null || StringUtils.isBlank(url1.toString())) {
                return "";
            }
            return url1.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String payCallBack(YuPayCallBack payCallBackDto) {
        apiLog.info("YU支付回调：{}", payCallBackDto);
        try {
            // Any status other than "success", including null, is acknowledged with "SUCCESS" and
            // nothing changes.
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "SUCCESS";
            }

            // safe-box recharge orders are handled separately
            if (payCallBackDto.getMerchantOrderNo().startsWith("SAUY")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderNo());
            if (payOrder == null) {
                apiLog.info("YU无法找到支付订单");
                return "SUCCESS";
            }
            // If a balance change already exists for this order and player, the order was credited
            // before. The change type depends on whether the order's type is 1.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ?
                            1 : 11,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's own payment config must have pay type 21, so a YU notice cannot settle
            // another channel's order. That config's key signs the check below.
            if (paymentManagement.getPayType() != 21) {
                apiLog.info("YU订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }

            // A blank whiteIp, or the text "null", turns this check off. Otherwise ext must appear
            // inside the whiteIp text, and a null ext throws into the catch below. This check runs
            // before the signature check.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                    return "SUCCESS";
                }
            }
            // The expected sign covers amount, merchantId, merchantOrderNo, status and type as the
            // notice gave them, then "&key=" and the key, as an uppercased digest. ext is left out
            // of the sign and is checked only against whiteIp.
            Map<String, Object> data = new HashMap<>();
            data.put("amount", payCallBackDto.getAmount());
            data.put("merchantId", payCallBackDto.getMerchantId());
            data.put("merchantOrderNo", payCallBackDto.getMerchantOrderNo());
            data.put("status", payCallBackDto.getStatus());
            data.put("type", payCallBackDto.getType());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toUpperCase();
            if (!s.equals(payCallBackDto.getSign())) {
                apiLog.info("PTM支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // short-lived redis lock against duplicate callbacks
            String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderNo();
            // A remaining time of -1 or more means a recent notice already holds the key, so this
            // one stops. A key with no expiry first gets 3 seconds so it cannot block the order
            // indefinitely.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "SUCCESS";
            }
            // Only the copy whose incr returned 1 goes on. Two copies arriving together get 1 and
            // 2, so only the first books the deposit, and the 5-second expiry frees the key.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1L) {
                return "SUCCESS";
            }
            // An order already at status 2 or 3 is not booked again. These are the states this
            // callback and the later credit leave behind.
            if (payOrder.getStatus() == 2
                    || payOrder.getStatus() == 3){
                return "SUCCESS";
            }
            // The notice's amount string is in whole units, unlike TN's hundredths. "250.5" is
            // multiplied by PLAYER_MONEY_UNIT, and the whole part of the product becomes
            // moneyReal.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);

            // onIndSuccess credits only when editRes is true, applying the channel's rate to mul.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes,
                    systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "SUCCESS";
        } catch (Exception e) {
            e.printStackTrace();
            return "SUCCESS";
        }
    }

    /**
     * Settles a SAUY order in the safe-box ledger with the same pay-type, whiteIp, sign, redis and
     * status checks as payCallBack. The result goes to loggerSafeRechargeService.editRe instead of
     * onIndSuccess.
     */
    private String safeRecharge(YuPayCallBack payCallBackDto) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderNo());
            if (payOrder == null) {
                apiLog.info("YU无法找到支付订单");
                return "SUCCESS";
            }
            // A safe change of type 1 that already exists for this order and player means the
            // order was settled before.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 21) {
                apiLog.info("YU订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }

            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                    return "SUCCESS";
                }
            }
            // The same five fields and key as payCallBack sign the notice, so both paths accept
            // exactly the same notices.
            Map<String, Object> data = new HashMap<>();
            data.put("amount", payCallBackDto.getAmount());
            data.put("merchantId", payCallBackDto.getMerchantId());
            data.put("merchantOrderNo", payCallBackDto.getMerchantOrderNo());
            data.put("status", payCallBackDto.getStatus());
            data.put("type", payCallBackDto.getType());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toUpperCase();
            if (!s.equals(payCallBackDto.getSign())) {
                apiLog.info("PTM支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // The key shares the player_pay_callback prefix with normal orders; only the order
            // number keeps the two kinds apart.
            String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderNo();
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "SUCCESS";
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1L) {
                return "SUCCESS";
            }
            // A safe-box order already at status 2 or 3 is left as it is.
            if (payOrder.getStatus() == 2
                    || payOrder.getStatus() == 3){
                return "SUCCESS";
            }
            // The notice's amount string is stored unchanged, with no unit conversion, and the
            // whole loaded record then goes to editRe.
            payOrder.setMoneyParam(payCallBackDto.getAmount());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }

}
