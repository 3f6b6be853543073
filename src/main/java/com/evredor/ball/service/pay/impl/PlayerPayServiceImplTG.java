/*
 * Requests hosted payment links from the TG gateway and settles its asynchronous callbacks for two
 * kinds of top-up orders. getPayUrlSafe builds a pending record, gets a link through requestPayUrl
 * (a signed JSON POST) and stores that record only when a link comes back. payCallBack checks the
 * callback's status and order number, then routes orders prefixed "SAGT" to safeRecharge and the
 * rest to the ordinary recharge path. Both callback paths share the same Redis key per order
 * number, so a retried or parallel notice for one order is processed at most once within a few
 * seconds.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.tg.TgPayCallBack;
import com.evredor.ball.bean.dto.api.ind.tg.TgPayResponse;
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
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceTG;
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
public class PlayerPayServiceImplTG implements IPlayerPayServiceTG {

    /**
     * Every gateway request, response and callback is written to this named "API_LOG" logger
     * rather than to a per-class logger.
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


    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {

        // The record is built in memory first and only persisted after a payment link exists, so a
        // failed request leaves no stored order.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // Any non-null apiSwitch lets WowiSignUtil.testRecharge answer instead; a null result from
        // it falls through to the real gateway request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        // The amount is cut to its integer part before sending, e.g. 99.9 becomes "99".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil
                    .responseMessage("", "rechargeUrlError"));
        }
        // The link is wrapped under the "UrlAddress" key; the same map is saved on the record and
        // returned to the caller.
        Map m = new HashMap<>();
        m.put("UrlAddress", payUrl);
        build.setPayUrl(m);
        loggerSafeRechargeService.insert(build);
        // A null id after insert is treated as a failed save and reported with the same 103 error
        // as a missing link.
        if (build.getId() != null) {
            return BaseResponse.successWithData(m);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil
                    .responseMessage("", "rechargeUrlError"));
        }
    }



    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            // These fixed fields and the order fields below all go into the signature, so any
            // added key changes the signed string.
            payMap.put("sign_type", "MD5");
            payMap.put("format", "JSON");
            payMap.put("charset", "utf-8");

            payMap.put("mch_code", paymentManagement.getMerchantNo());
            payMap.put("out_trade_no", payParam.getOrderNo());
            payMap.put("method", paymentManagement.getPaymentCode());
            // The amount string is parsed back to a Double, so the integer "99" is sent as 99.0.
            payMap.put("amount", Double.valueOf(payParam.getAmount()));
            payMap.put("notify_url", paymentManagement.getUstdCallback());
            payMap.put("currency", paymentManagement.getPrivateKey());
            payMap.put("subject", paymentManagement.getGoodsName());

            String signStr = SignUtil.sortData(payMap);
            // The merchant paymentKey is appended after the sorted parameters and is never itself
            // put in the request body.
            signStr = signStr + "&key=" + paymentManagement.getPaymentKey();

            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            // sign is added only after the digest is computed, so it is not part of its own input.
            payMap.put("sign", sign);
            apiLog.info("TG请求支付数据：{}", payMap);
            // the merchant key is left out of the logged sign string
            apiLog.info("TG请求支付签名串：{}", signStr.substring(0, signStr.lastIndexOf("&key=")));
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("TG请求支付地址:{}", response);
            // A response that fails to parse, or a null result, ends in the catch block and yields
            // "".
            TgPayResponse payCallBackDto = JsonUtil.fromJson(response, TgPayResponse.class);

            if (!"SUCCESS".equals(payCallBackDto.getPlat_resp_code())) {
                return "";
            }
            String payUrl = payCallBackDto.getPay_url();
            if (StringUtils.isBlank(payUrl)) {
                return "";
            }
            return payUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public String payCallBack(TgPayCallBack payCallBackDto) {
        apiLog.info("TG支付回调：{}", payCallBackDto);
        try {
            // Notices whose status is not "SUCCESS" are acknowledged without touching any order.
            if (!"SUCCESS".equals(payCallBackDto.getStatus())) {
                return "SUCCESS";
            }
            if (payCallBackDto.getOut_trade_no().startsWith("SAGT")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOut_trade_no());
            if (payOrder == null) {
                apiLog.info("TG无法找到支付订单");
                return "SUCCESS";
            }
            // An existing balance change for this order (kind 1 when the order type is 1,
            // otherwise 11) means it was already credited, so it is skipped.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                    payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId()
            );
            if (byOrderId != null) {
                return "SUCCESS";
            }
            // 锁
            String key = "player_pay_callback:" + payCallBackDto.getOut_trade_no();

            // A result of -1 or more is taken to mean the lock key already exists; when it has no
            // expiry (-1) it is given 3 seconds so it cannot block later callbacks forever.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }
            // Two callbacks that both pass the expiry check race here: the first gets 1 and
            // continues, the second gets 2 and returns. The 5-second expiry then releases the key.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5);
            if (incr > 1L) {
                return "SUCCESS";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment configuration must have payType 17, otherwise the callback does
            // not belong to this gateway.
            if (paymentManagement.getPayType() != 17) {
                apiLog.info("TG订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }
            // The whiteIp check is applied only when the value is non-blank and not the literal
            // text "null"; the callback's ext value must then occur inside it.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
            ) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                    return "SUCCESS";
                }
            }
            // Orders already in status 2 or 3 are final and are not changed again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "SUCCESS";
            }
            // moneyReal keeps only the whole part of amount times PLAYER_MONEY_UNIT, so any
            // fraction left after scaling is dropped.
            Double mul = BigDecimalUtil.mul(payCallBackDto.getAmount(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The result of the edit is passed on, so the shared success handler decides what
            // follows from a failed update.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes,
                    systemConfigService, loggerRechargeService, webSocketManager, apiLog);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }

    /**
     * Follows the same order as payCallBack (lookup, duplicate check, Redis lock, payType,
     * whiteIp, status) but against the safe-recharge tables.
     */
    private String safeRecharge(TgPayCallBack payCallBackDto) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOut_trade_no());
            if (payOrder == null) {
                apiLog.info("TG无法找到支付订单");
                return "SUCCESS";
            }
            // The duplicate check uses safe-change kind 1 for every order, with no switch on order
            // type.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(),
                    payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            // 锁
            String key = "player_pay_callback:" + payCallBackDto.getOut_trade_no();

            // This uses the same key prefix as payCallBack, so both paths share one lock space per
            // order number.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5);
            if (incr > 1L) {
                return "SUCCESS";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 17) {
                apiLog.info("TG订单支付与回调不匹配{}", payOrder);
                return "SUCCESS";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
            ) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                    return "SUCCESS";
                }
            }
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "SUCCESS";
            }
            // This path does not set the status itself. It records the callback amount as text and
            // leaves the rest of settlement to editRe.
            payOrder.setMoneyParam(payCallBackDto.getAmount().toString());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }

}
