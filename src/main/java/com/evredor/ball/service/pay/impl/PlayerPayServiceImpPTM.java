/*
 * Connects player deposits to the PTM gateway. getPayUrlSafe creates a safe-box recharge record,
 * calls requestPayUrl to post a signed form order, and saves the record only once a payment link
 * comes back. payCallBack takes the gateway's notice, sends order numbers starting with SAMT to
 * safeRecharge, and handles the rest as ordinary recharges. Both callback paths run the same gates
 * in order before writing anything: order lookup, prior-crediting check, channel type 20, MD5
 * signature, optional IP whitelist, a short Redis lock and the order status. Every callback path
 * answers success, so rejected notices show up only in API_LOG.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.ptm.PTMPayResponse;
import com.evredor.ball.bean.dto.api.ind.ptm.PtmPayCallBack;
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
import com.evredor.ball.service.pay.IPlayerPayServicePTM;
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
public class PlayerPayServiceImpPTM implements IPlayerPayServicePTM {

    /**
     * Logs to the logger named API_LOG, not one named after the class, so requests, responses and
     * callbacks of every channel here land in the same log.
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
     * Returns the link in a map under UrlAddress. It returns code 103 with the rechargeUrlError
     * message when no link comes back or the record fails to save. The gateway is asked before
     * anything is stored.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        /* *
         * 充值验证与生成充值订单
         * */
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the API switch is set to any value, WowiSignUtil.testRecharge may answer for the
        // order itself; a non-null reply is returned as is and the gateway is never called.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null)
                return map;
        }

        // The amount is cut to whole units with intValue, so 100.9 is requested as 100; the
        // player's user id is sent as the username.
        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .username(currentUser.getUserId().toString())
                .build());
        if (StringUtils.isBlank(payUrl))
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        // The same map object is stored on the record and returned to the caller.
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The insert runs only after a link exists, so a failed gateway call leaves no safe-box
        // record; a null id after the insert is treated as a failed save.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null)
            return BaseResponse.successWithData(map);
        else
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    /**
     * Builds the form, signs it and posts it to the channel's ustdServer. A non-200 code, a blank
     * payurl or any exception all yield an empty string, which getPayUrlSafe reads as failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
        apiLog.info("PTM请求支付订单：{}", payRequest);
        String url = paymentManagement.getUstdServer();

        try {
            // The apply date is the server's time when the request is made, in yyyy-MM-dd HH:mm:ss
            // format.
            String date = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");

            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("pay_memberid", paymentManagement.getMerchantNo());
            data.add("pay_applydate", date);
            data.add("pay_orderid", payRequest.getOrderNo());
            data.add("pay_bankcode", paymentManagement.getPaymentCode());
            data.add("pay_notifyurl", paymentManagement.getUstdCallback());
            data.add("pay_callbackurl", paymentManagement.getReturnUrl());
            // The DTO's amount string is parsed back to a Double before format2, so a non-numeric
            // amount throws and ends in the catch.
            data.add("pay_amount", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));

            // The signature covers exactly the seven fields added so far, joined by
            // SignUtil.sortData, with &key= and the channel's paymentKey appended and the MD5
            // upper-cased. Adding a field above this line changes what gets signed.
            String s = SignUtil.sortData(data.toSingleValueMap());
            apiLog.info("PTM请求签名数据：{}", s);
            s = s + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toUpperCase();

            // return_type and pay_md5sign are added after signing, so they stay out of the signed
            // string.
            data.add("return_type", "json");
            data.add("pay_md5sign", sign);

            apiLog.info("PTM请求支付数据：{}", data.toSingleValueMap());
            // Sent as form-encoded fields, not as JSON.
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("PTM请求支付响应:{}", response);

            // If parsing yields null, the next call throws and the catch returns an empty string.
            PTMPayResponse payCallBackDto = JsonUtil.fromJson(response, PTMPayResponse.class);
            if (payCallBackDto.getReturncode() != 200) return "";

            String url1 = payCallBackDto.getPayurl();
            if (StringUtils.isBlank(url1))
                return "";
            apiLog.info("PTM请求支付成功:{}", url1);
            return url1;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Handles gateway notices for both ordinary and safe-box deposits. The reply is success
     * whether the notice was applied, ignored or failed.
     */
    @Override
    public String payCallBack(PtmPayCallBack payNotice) {
        apiLog.info("PTM支付回调：{}", payNotice);
        try {
            // Only returncode 00 goes further; any other code is acknowledged without touching
            // records. Order numbers starting with SAMT are handed to safeRecharge before the
            // ordinary recharge table is read.
            if (!"00".equals(payNotice.getReturncode())) //支付状态处理中
                return "success";
            //保险箱充值订单
            if (payNotice.getOrderid().startsWith("SAMT"))
                return safeRecharge(payNotice);

            // Unknown order numbers are acknowledged and dropped.
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderid());
            if (payOrder == null) return "success";
            // A balance change already booked for this order means it was credited before. The
            // change kind looked up is 1 for recharge type 1 and 11 for any other type.
            BallBalanceChange byOrderId =
                    ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null)
                return "success";

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // The order must belong to a channel of pay type 20; a notice for an order placed on
            // another channel is logged and ignored.
            if (paymentManagement.getPayType() != 20) {
                apiLog.info("PTM订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The expected signature covers these seven notice fields, sorted by SignUtil.sortData
            // and keyed with the channel's paymentKey. It is upper-cased and compared
            // case-sensitively with the notice's sign.
            Map<String, Object> data = new HashMap<>();
            data.put("memberid", payNotice.getMemberid());
            data.put("orderid", payNotice.getOrderid());
            data.put("transaction_id", payNotice.getTransaction_id());
            data.put("amount_origin", payNotice.getAmount_origin());
            data.put("amount", payNotice.getAmount());
            data.put("datetime", payNotice.getDatetime());
            data.put("returncode", payNotice.getReturncode());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toUpperCase();
            if (!s.equals(payNotice.getSign())) {
                apiLog.info("PTM支付回调:签名失败", payNotice);
                return "success";
            }
            // When a whitelist is set (not blank and not the text null), the notice's ext value
            // must occur somewhere in that string, as checked by contains.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // A per-order Redis key serves as a short lock, so duplicate notices arriving together
            // are applied once.
            String key = "player_pay_callback:" + payNotice.getOrderid();
            long o = redisUtil.getExpire(key);
            // A remaining time of -1 or more means the key already exists, and the notice is
            // acknowledged without processing. A key with no expiry (-1) first gets 3 seconds so
            // it cannot block the order for good.
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            // Only the first caller gets 1 from incr; the key then lives 5 seconds, and a count
            // above 1 means another notice already holds the lock.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            // Status 2 is what this method writes on success; 2 or 3 marks a settled order that
            // must not be credited again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            // The amount actually paid, taken from the notice, is scaled by PLAYER_MONEY_UNIT. For
            // example, 100.5 becomes 100.5 times that unit, and longValue then drops any fraction.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result and the scaled amount go to PlayerPayServiceImplXD.onIndSuccess with
            // the services it is given, including when the edit returned false.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return "success";
        }
    }

    /**
     * Runs the same gate sequence as payCallBack against the safe-box recharge table and its
     * change log, then passes the notice amount to editRe.
     */
    private String safeRecharge(PtmPayCallBack payNotice) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderid());
            if (payOrder == null) return "success";
            // A safe-box change of kind 1 already booked for this order means the notice was
            // processed before.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null)
                return "success";

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 20) {
                apiLog.info("PTM订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            Map<String, Object> data = new HashMap<>();
            data.put("memberid", payNotice.getMemberid());
            data.put("orderid", payNotice.getOrderid());
            data.put("transaction_id", payNotice.getTransaction_id());
            data.put("amount_origin", payNotice.getAmount_origin());
            data.put("amount", payNotice.getAmount());
            data.put("datetime", payNotice.getDatetime());
            data.put("returncode", payNotice.getReturncode());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toUpperCase();
            if (!s.equals(payNotice.getSign())) {
                apiLog.info("PTM支付回调:签名失败", payNotice);
                return "success";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // Uses the same player_pay_callback key prefix as the ordinary path, so both paths
            // share one lock namespace keyed by order number.
            String key = "player_pay_callback:" + payNotice.getOrderid();
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            // The notice's raw amount string is stored as moneyParam before editRe; no unit
            // scaling happens on this path.
            payOrder.setMoneyParam(payNotice.getAmount());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";

    }

}
