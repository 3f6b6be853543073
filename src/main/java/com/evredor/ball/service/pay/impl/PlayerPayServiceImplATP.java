/*
 * Handles deposits through the ATP gateway: getPayUrlSafe and requestPayUrl open a payment and
 * return its pay URL, and payCallBack settles the gateway's asynchronous notice. requestPayUrl
 * sends a request signed with a nonce and timestamp, keyed by the order number. payCallBack later
 * matches the notice back to that order. Orders whose number starts with "SAPT" are settled
 * against the safe-recharge records by safeRecharge; all others are settled against the normal
 * recharge records. Both settlement paths run the same checks in the same order: the order exists,
 * it has no prior ledger entry, its payment type is 23, the ext value passes the IP whitelist, it
 * is not in status 2 or 3, the signature matches, and a short-lived Redis key claims it.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.atp.AtpPayCallBackDto;
import com.evredor.ball.bean.dto.api.ind.atp.AtpPayResponseDto;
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
import com.evredor.ball.service.pay.IPlayerPayServiceATP;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.pay.ATPUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplATP implements IPlayerPayServiceATP {

    /**
     * Every request, response and callback in this class is written to the shared "API_LOG" logger
     * rather than a per-class logger.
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
     * Creates a safe-recharge record for the player and returns the gateway pay URL wrapped as
     * {"UrlAddress": url}. Failure to get a URL or to save the record returns code 103.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the API switch is set, testRecharge may answer in place of the gateway. A non-null
        // result is returned as is, and no gateway request is made.
        if (someConfig.getApiSwitch() != null) {
            // 这一步只是测试访问一下过这个支付的状态
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // The amount is sent as a whole number: money.intValue() truncates, so 99.9 becomes "99".
        // The player's user id travels as the username.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(currentUser.getUserId().toString()).build(), currentUser);
        // requestPayUrl returns "" or null on every failure. isBlank covers both.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        // The same map is kept on the record and returned to the caller, so the saved URL and the
        // response always agree.
        build.setPayUrl(map);
        // 保存充值记录
        loggerSafeRechargeService.insert(build);
        // The record counts as saved only if the insert filled in its id. A missing id is reported
        // with the same 103 error as a missing URL.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

    }

    /**
     * Posts a JSON order to the channel's server URL (ustdServer) and returns data.payUrl from the
     * reply. Any failure yields "": a null signature, a response code other than "00000", or any
     * exception while sending or parsing.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam, BallPlayer player) {
        String url = paymentManagement.getUstdServer();
        try {
            // The timestamp is in seconds. It and the nonce are both fed into createSign and sent
            // as headers, so the two must carry the same values.
            String curr = String.valueOf(TimeUtil.getNowTimeSec());
            String uuid = UUIDUtil.getUUID();
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("X-Qu-Access-Key", paymentManagement.getPaymentKey());
            headerMap.put("X-Qu-Mid", paymentManagement.getMerchantNo());
            headerMap.put("X-Qu-Nonce", uuid);
            headerMap.put("X-Qu-Signature-Method", "HmacSHA256");
            headerMap.put("X-Qu-Timestamp", curr);
            headerMap.put("X-Qu-Signature-Version", "v1.0");
            String sign = ATPUtil.createSign(paymentManagement, uuid, curr);
            if (sign == null) {
                return "";
            }
            headerMap.put("X-Qu-Signature", sign);
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("outTradeNo", payParam.getOrderNo());
            payMap.put("totalAmount", payParam.getAmount());
            // The buyer is identified by an MD5 of the user id rather than the raw id.
            payMap.put("buyerId", PasswordUtil.genMd5(player.getUserId().toString()));
            payMap.put("channelCode", paymentManagement.getPaymentCode());
            // This callback address is where payCallBack receives the result.
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            apiLog.info("ATP请求支付数据：{},header:{}", payMap, headerMap);
            String response = HttpUtil.doPost(url, headerMap, JsonUtil.toJson(payMap));
            apiLog.info("ATP请求支付地址:{}",response);
            AtpPayResponseDto payCallBackDto = JsonUtil.fromJson(response,AtpPayResponseDto.class);
            if (!"00000".equals(payCallBackDto.getCode())) {
                return "";
            }
            Map<String, String> result = payCallBackDto.getData();
            // If data has no payUrl entry, this returns null, which getPayUrlSafe treats as a
            // failure.
            return result.get("payUrl");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Settles a gateway payment notice. Almost every outcome answers "SUCCESS", including ignored,
     * duplicate, unmatched and failed notices. Only a signature mismatch answers "", and one check
     * answers lowercase "success".
     */
    @Override
    public String payCallBack(AtpPayCallBackDto payCallBackDto, HttpServletRequest request) {
        apiLog.info("ATP支付回调：{}", payCallBackDto);
        try {
            AtpPayCallBackDto.AtpBody resource = payCallBackDto.getResource();
            // Any trade status other than SUCCESS is acknowledged without touching the order.
            if (!"SUCCESS".equals(resource.getTradeStatus())) {
                return "SUCCESS";
            }
            if (resource.getOutTradeNo().startsWith("SAPT")) {
                return safeRecharge(payCallBackDto, resource,request);
            }
            //查询充值记录
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(resource.getOutTradeNo());
            if (payOrder == null) {
                apiLog.info("ATP无法找到支付订单");
                return "SUCCESS";
            }
            // An existing balance change for this order means it was already credited. Orders of
            // type 1 are looked up with change type 1, all others with change type 11.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            //查询支付类型
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 23) {
                apiLog.info("ATP订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The whitelist applies only when it is set and is not the literal text "null". The
            // notice's ext value must then appear somewhere inside the whitelist string.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !("null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                    return "SUCCESS";
                }
            }
            // Status 2 is what this method writes on success. An order already in status 2 or 3 is
            // never re-credited.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "SUCCESS";
            }
            String nonce = request.getHeader("X-Qu-Nonce");
            String time = request.getHeader("X-Qu-Timestamp");
            String signReq = request.getHeader("X-Qu-Signature");
            // The expected signature is rebuilt from the request's own nonce and timestamp headers
            // with the channel's settings, the same way requestPayUrl signs outgoing calls.
            String sign = ATPUtil.createSign(paymentManagement,nonce, time);
            if (sign.equals(signReq)) {
                String key = "player_pay_callback:" + resource.getOutTradeNo();
                long o = redisUtil.getExpire(key);
                // A TTL of -1 or more is taken to mean the key already exists, so another notice
                // for this order is in flight or just finished. A key with no expiry (-1) is given
                // a 3-second one so it cannot block the order indefinitely.
                if (o >= -1) {
                    if (o == -1) {
                        redisUtil.expire(key, 3);
                    }
                    return "SUCCESS";
                }
                // incr makes the claim atomic. If two notices pass the TTL check together, the
                // first gets 1 and proceeds, while the second gets 2 and returns. The key then
                // lives 5 seconds, and after that the status and balance-change checks above stop
                // any repeats.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if (incr > 1) {
                    return "SUCCESS";
                }
                // The gateway's decimal amount is scaled by PLAYER_MONEY_UNIT into the stored
                // integer unit. For example, with a unit of 100, "12.50" becomes 1250.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(resource.getTradeAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                //更新充值记录
                BallLoggerRecharge edit = BallLoggerRecharge.builder()
                        .id(payOrder.getId())
                        .status(2)
                        .moneyReal(mul.longValue())
                        .build();

                // The outcome of the status update is passed on to onIndSuccess together with the
                // edit, so that helper sees whether the record actually changed.
                boolean editRes = loggerRechargeService.edit(edit);

                // 充值成功 要做的工作
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "SUCCESS";
            }
            apiLog.info("ATP回调签名认证失败");
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "SUCCESS";
        }
    }

    /**
     * Same checks as payCallBack, applied to a safe-recharge order, always using change type 1. On
     * success it stores the gateway's raw amount string, unscaled, and hands the order to editRe.
     * A signature mismatch returns "", and any exception falls through to "SUCCESS".
     */
    private String safeRecharge(AtpPayCallBackDto payCallBackDto, AtpPayCallBackDto.AtpBody resource,HttpServletRequest request) {
        try {
            //查询充值记录
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(resource.getOutTradeNo());
            if (payOrder == null) {
                apiLog.info("ATP无法找到支付订单");
                return "SUCCESS";
            }
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "SUCCESS";
            }
            //查询支付类型
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 23) {
                apiLog.info("ATP订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !("null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                    return "SUCCESS";
                }
            }
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "SUCCESS";
            }
            String nonce = request.getHeader("X-Qu-Nonce");
            String time = request.getHeader("X-Qu-Timestamp");
            String signReq = request.getHeader("X-Qu-Signature");
            String sign = ATPUtil.createSign(paymentManagement,nonce, time);
            if (sign.equals(signReq)) {
                String key = "player_pay_callback:" + resource.getOutTradeNo();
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
                // Unlike the main path, the amount is not converted here. The raw trade amount
                // text goes into moneyParam, and editRe receives the whole loaded order rather
                // than a partial edit.
                payOrder.setMoneyParam(resource.getTradeAmount().toString());
                loggerSafeRechargeService.editRe(payOrder);
            } else {
                apiLog.info("ATP回调签名认证失败");
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SUCCESS";
    }
}
