/*
 * Connects player deposits to the T gateway. getPayUrlSafe makes a safe-box recharge record, and
 * requestPayUrl posts a signed form order and reads the link from the data map of the response;
 * the record is saved only when a link comes back. payCallBack accepts only notices with status
 * PAY_SUCCESS, routes order numbers starting with SATT to safeRecharge, and treats the rest as
 * ordinary recharges. Each path checks, in order, the order, prior crediting, channel type 22, a
 * lower-case MD5 signature, the IP whitelist, a Redis lock and the order status before writing.
 * Every callback answers success.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.t.TpayCallBack;
import com.evredor.ball.bean.dto.api.ind.t.TpayResponse;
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
import com.evredor.ball.service.pay.IPlayerPayServiceT;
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
public class PlayerPayServiceImpT implements IPlayerPayServiceT {

    /**
     * Logs to the shared API_LOG logger, with messages prefixed T to tell this channel apart.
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
     * Returns the link under UrlAddress on success, or code 103 with rechargeUrlError when the
     * gateway gives no link or the insert sets no id.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // Any non-null API switch lets WowiSignUtil.testRecharge answer first; its non-null reply
        // skips the gateway call.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // The requested amount is money truncated with intValue, so 49.99 goes out as 49.
        String payUrl = requestPayUrl(payType,
                PayParamDtoFast.builder().orderNo(orderId).
                        amount(String.valueOf(money.intValue())).username(currentUser.getUserId().toString()).build());

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The record is inserted only after a link exists, so failed requests store nothing; the
        // insert is expected to fill in the id that the next check reads.
        loggerSafeRechargeService.insert(build);

        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }

    /**
     * Posts a signed form order to the channel's ustdServer and returns the url from the response
     * data. Anything else, including exceptions, yields an empty string.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
        apiLog.info("T请求支付订单：{}", payRequest);
        String url = paymentManagement.getUstdServer();
        try {
            // The timestamp is computed but not placed in the form.
            String timestamp = TimeUtil.longToStringYmd(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String,Object> data = new LinkedMultiValueMap<>();
            data.add("merchant", paymentManagement.getMerchantNo());
            data.add("orderId",payRequest.getOrderNo());
            // The DTO's amount string is parsed to a Double and passed through format2; a
            // non-numeric amount throws into the catch.
            data.add("amount", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));
            // The customer name, mobile and email are the same fixed values for every order.
            data.add("customName", "Kkfag");
            data.add("customMobile","9112332112");
            data.add("customEmail","abc@cba.com");
            data.add("notifyUrl",paymentManagement.getUstdCallback());
            data.add("channel",paymentManagement.getPaymentCode());
            data.add("callbackUrl",paymentManagement.getReturnUrl());
            // All nine fields added so far are signed: sortData joins them, &key= and the
            // paymentKey are appended, and the MD5 is lower-cased.
            String signStr = SignUtil.sortData(data.toSingleValueMap());
            apiLog.info("T请求签名数据：{}", signStr);
            signStr += "&key="+paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            // sign is added after signing, so it is not part of the signed string.
            data.add("sign", sign);
            apiLog.info("T请求支付数据：{}", data.toSingleValueMap());
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("T请求支付响应:{}", response);
            // A null parse result makes getCode throw, which the catch turns into an empty string.
            TpayResponse payCallBackDto = JsonUtil.fromJson(response, TpayResponse.class);
            if (payCallBackDto.getCode() != 200) {
                return "";
            }
            Object data1 = payCallBackDto.getData();
            // data must come back as a Map holding a non-blank url; any other shape counts as
            // failure.
            if(!(data1 instanceof Map)){
                return "";
            }
            Map<String,Object> map = (Map<String, Object>) data1;
            Object url1 = map.get("url");
            if (url1 ==null || StringUtils.isBlank(url1.toString())) {
                return "";
            }
            apiLog.info("T请求支付成功:{}",url1);
            return url1.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Applies T gateway notices to ordinary or safe-box orders. The reply is always success,
     * whether the notice was applied, skipped or threw.
     */
    @Override
    public String payCallBack(TpayCallBack payNotice) {
        apiLog.info("T支付回调：{}", payNotice);
        try {


            // Only PAY_SUCCESS goes further; any other status is acknowledged and changes nothing.
            if (!"PAY_SUCCESS".equals(payNotice.getStatus())) {
                return "success";
            }

            // Order numbers starting with SATT belong to the safe-box table and are handled
            // separately.
            if (payNotice.getOrderId().startsWith("SATT")) {
                return safeRecharge(payNotice);
            }

            // An order number not found in the recharge table is acknowledged and dropped.
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderId());
            if (payOrder == null) {
                return "success";
            }
            // An existing balance change for the order means it was already credited; the kind
            // looked up is 1 for recharge type 1 and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // Notices are applied only to orders created through a pay type 22 channel; others are
            // logged and ignored.
            if (paymentManagement.getPayType() != 22) {
                apiLog.info("T订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The six notice fields are signed the same way as the request: sorted, keyed with the
            // channel's paymentKey, MD5 lower-cased, then compared case-sensitively with the
            // notice's sign.
            Map<String, Object> data = new HashMap<>();

            data.put("merchant", payNotice.getMerchant());
            data.put("orderId", payNotice.getOrderId());
            data.put("platOrderId", payNotice.getPlatOrderId());
            data.put("amount", payNotice.getAmount());
            data.put("msg", payNotice.getMsg());
            data.put("status", payNotice.getStatus());

            String signStr = SignUtil.sortData(data);

            signStr += "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            if (!sign.equals(payNotice.getSign())) {
                apiLog.info("T支付回调:签名失败", payNotice);
                return "success";
            }

            // When a whitelist is configured (not blank and not the text null), the notice's ext
            // must be contained in it.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // This per-order Redis key lets only one of several simultaneous notices go through.
            String key = "player_pay_callback:" + payNotice.getOrderId();
            long o = redisUtil.getExpire(key);
            // A remaining time of -1 or more means another notice holds or held the key. A key
            // without expiry is given 3 seconds so it cannot block the order for good.
            if (o >= (-1)) {
                if (o == (-1)) {
                    redisUtil.expire(key, 3L);
                }
                return "success";
            }
            // The first incr returns 1; the 5-second expiry then bounds the lock, and a count
            // above 1 means this notice lost the race.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1L) {
                return "success";
            }


            //修改充值记录，玩家账号余额增加
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }

            // The paid amount from the notice is scaled by PLAYER_MONEY_UNIT; for example, 200
            // becomes 200 times that unit, and moneyReal keeps its long part.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2)
                    .moneyReal(mul.longValue())
                    .build();

            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result, true or false, and the scaled amount go to
            // PlayerPayServiceImplXD.onIndSuccess with the services it is given.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }

    /**
     * Repeats the callback gates for safe-box orders and finally passes the notice amount to
     * editRe; every path returns success.
     */
    private String safeRecharge(TpayCallBack payNotice) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderId());
            if (payOrder == null) {
                return "success";
            }
            // A safe-box change of kind 1 already booked for this order means it was processed
            // before.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            if (paymentManagement.getPayType() != 22) {
                apiLog.info("T订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            Map<String, Object> data = new HashMap<>();

            data.put("merchant", payNotice.getMerchant());
            data.put("orderId", payNotice.getOrderId());
            data.put("platOrderId", payNotice.getPlatOrderId());
            data.put("amount", payNotice.getAmount());
            data.put("msg", payNotice.getMsg());
            data.put("status", payNotice.getStatus());

            String signStr = SignUtil.sortData(data);

            signStr += "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            if (!sign.equals(payNotice.getSign())) {
                apiLog.info("T支付回调:签名失败", payNotice);
                return "success";
            }

            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // The player_pay_callback prefix is shared with the ordinary path, so one lock
            // namespace covers both kinds of order.
            String key = "player_pay_callback:" + payNotice.getOrderId();
            long o = redisUtil.getExpire(key);
            if (o >= (-1)) {
                if (o == (-1)) {
                    redisUtil.expire(key, 3L);
                }
                return "success";
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1L) {
                return "success";
            }


            //修改充值记录，玩家账号余额增加
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }

            // The raw notice amount is stored unscaled as moneyParam, and editRe receives the
            // whole loaded order.
            payOrder.setMoneyParam(payNotice.getAmount());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }
}
