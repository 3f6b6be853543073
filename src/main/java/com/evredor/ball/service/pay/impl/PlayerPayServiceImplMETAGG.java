/*
 * Creates payment orders with a gateway labelled META_GG and settles them when the gateway calls
 * back. requestPayUrl posts an order to the gateway and returns a payment URL. getPayUrlSafe
 * builds a safe-recharge record, gets a URL through requestPayUrl, and stores the record only once
 * a URL exists. payCallBack sends order ids starting with "SAGG" to safeRecharge and settles
 * ordinary recharges itself. Both settlement paths run the same checks in order: ledger entry,
 * redis key lock, pay type 10, whiteIp, then order status. Every callback path returns a success
 * string, even when the callback is ignored or fails.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.meta.PayCallBackDtoMeta;
import com.evredor.ball.bean.dto.api.ind.meta.PayResponseDtoMeta;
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
import com.evredor.ball.service.pay.IPlayerPayServiceMETA;
import com.evredor.ball.service.pay.IPlayerPayServiceMETAGG;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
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
public class PlayerPayServiceImplMETAGG implements IPlayerPayServiceMETAGG, IPlayerPayServiceMETA {
    /**
     * Logs go to the logger named "API_LOG", not to a per-class logger, so gateway traffic from
     * all payment services lands in one log.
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
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The gateway endpoint, credentials and order fields all come from the paymentManagement
        // row, so each configured channel can point at its own server and merchant.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("appid", paymentManagement.getMerchantNo());
            headerMap.put("appkey", paymentManagement.getPaymentKey());
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("orderId",payParam.getOrderNo());
            payMap.put("orderMoney",payParam.getAmount());
            payMap.put("notifyUrl",paymentManagement.getUstdCallback());
            payMap.put("userId",paymentManagement.getPaymentCode());
            payMap.put("currencyType",paymentManagement.getGoodsName());
            payMap.put("type","1");
            apiLog.info("META_GG请求支付数据：{}",payMap);
            String response = HttpUtil.doPost(url, headerMap, JsonUtil.toJson(payMap));
            apiLog.info("META_GG请求支付地址:{}",response);
            PayResponseDtoMeta payCallBackDto = JsonUtil.fromJson(response, PayResponseDtoMeta.class);
            // Only code 200 counts as success. The returned value is the "url" entry of the data
            // map, which is null if that key is absent. Any non-200 code or exception yields "",
            // and getPayUrlSafe treats that as failure through isBlank.
            if (payCallBackDto.getCode() != 200) {
                return "";
            }
            Map<String, String> result = payCallBackDto.getData();
            return result.get("url");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public String payCallBack(PayCallBackDtoMeta payCallBackDto) {
        apiLog.info("META_GG支付回调：{}", payCallBackDto);
        try {
            // Any status other than "2" is acknowledged without touching the order, so only status
            // "2" callbacks can settle anything.
            if (!"2".equals(payCallBackDto.getStatus())) {
                return "SUCCESS";
            }

            // Safe-recharge orders live in a separate table and are told apart only by this order
            // id prefix.
            if (payCallBackDto.getOrderId().startsWith("SAGG")) {
                return safeRecharge(payCallBackDto);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderId());
            if (payOrder == null) {
                apiLog.info("META_GG无法找到支付订单");
                return "SUCCESS";
            }
            // A balance change with type 1 (orders of type 1) or type 11 (all other types) means
            // the order was already credited. This check stops a late repeat callback after the
            // redis key has expired.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            // Short-lived redis key so repeated callbacks for the same order are handled only once
            String key = "player_pay_callback:" + payCallBackDto.getOrderId();

            // A value of -1 or higher is taken to mean the key already exists. The value -1 means
            // it has no TTL, so it gets 3 seconds to clear itself rather than blocking the order
            // forever. For example, a first callback sees the key missing, increments it to 1,
            // sets 5 s and continues; a repeat within 5 s sees a positive TTL and returns.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }

            // The increment closes the race where two callbacks both pass the TTL check at the
            // same moment. Only the caller that gets 1 goes on.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "SUCCESS";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Pay type 10 marks a channel handled by this class. An order created on another
            // channel is logged and left unchanged.
            if (paymentManagement.getPayType() != 10) {
                apiLog.info("META_GG订单支付与回调不匹配{}",payOrder);
                return "success";
            }
            // A blank whiteIp, or the literal "null", turns the check off. Otherwise the
            // callback's extInfo must appear as a substring of whiteIp. If it doesn't, the order
            // stays untouched but success is still returned.
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()) || paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                // Status 2 or 3 is treated as final, so a settled order is never edited twice.
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                    return "SUCCESS";
                }
                // amount2 is the amount the gateway reports, parsed and scaled by
                // PLAYER_MONEY_UNIT. For example, "100.5" becomes 100.5 × the unit, and longValue
                // then drops any fraction.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount2()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                // This is a partial update that carries only the id, status 2 and the real amount.
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                // The edit result is handed on rather than checked here, so follow-up handling
                // after the status change is left to onIndSuccess.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "SUCCESS";
            }
            return "SUCCESS";
        } catch (Exception e) {
            // Parsing or lookup errors are swallowed and still answered with success.
            e.printStackTrace();
            return "SUCCESS";
        }
    }

    /**
     * Same flow as payCallBack for "SAGG" orders, with two differences. The ledger check always
     * uses type 1 in the safe-change table. Settlement sets moneyParam and hands off to editRe
     * instead of setting status and amount here.
     */
    private String safeRecharge(PayCallBackDtoMeta payCallBackDto) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderId());
            if (payOrder == null) {
                apiLog.info("META_GG无法找到支付订单");
                return "SUCCESS";
            }
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            // Safe and ordinary recharges share one key namespace. Their order ids never collide
            // because the "SAGG" prefix separates them.
            String key = "player_pay_callback:" + payCallBackDto.getOrderId();

            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "SUCCESS";
            }

            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "SUCCESS";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 10) {
                apiLog.info("META_GG订单支付与回调不匹配{}",payOrder);
                return "success";
            }
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()) || paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                    return "SUCCESS";
                }
                // The raw amount2 string is stored unscaled. Any unit conversion is left to
                // editRe.
                payOrder.setMoneyParam(payCallBackDto.getAmount2());
                loggerSafeRechargeService.editRe(payOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {

        // The record is built before the gateway call but inserted only after a URL is obtained,
        // so a failed request leaves no row behind.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // With apiSwitch set, testRecharge may answer in place of the gateway. A null result falls
        // through to the real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        // The amount is cut to a whole number before sending, so 99.9 is sent as "99".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        // The same map holding "UrlAddress" is stored on the record and returned to the caller.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // A null id after insert is read as a failed save and reported with the same 103 error as
        // a missing URL.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }

}
