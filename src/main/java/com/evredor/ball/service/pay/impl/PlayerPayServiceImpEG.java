/*
 * Brokers a player's deposit with the external payment gateway used by pay type 35. requestPayUrl
 * signs an order form with the merchant key and posts it to get a payment link. getPayUrlSafe uses
 * that link to record a safe recharge order, and payCallBack handles the gateway's later notice.
 * Order numbers starting with SAEG go to safeRecharge; others settle an ordinary recharge log and
 * hand off to PlayerPayServiceImplXD.onIndSuccess. Both callback paths run the same checks in the
 * same order: order lookup, existing change record, pay type, MD5 signature, IP whitelist, a short
 * Redis lock keyed by order number, then order status.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.egy.ous.OUSPayResponse;
import com.evredor.ball.bean.dto.api.egy.ous.OusPayCallBack;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceEG;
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

import java.io.IOException;
import java.text.ParseException;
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
public class PlayerPayServiceImpEG  implements IPlayerPayServiceEG {
    /**
     * All request, response and callback traces go to the named API_LOG logger, not to a class
     * logger.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired PlayerServiceImpl playerService;
    @Autowired RedisUtil       redisUtil;
    @Autowired BasePlayerService basePlayerService;
    @Autowired IBallLoggerRechargeService loggerRechargeService;
    @Autowired RestHttpsUtil restHttpsUtil;
    @Autowired private IBallSystemConfigService systemConfigService;
    @Autowired IBallPaymentManagementService paymentManagementService;
    @Autowired
    private WebSocketManager webSocketManager;
    @Autowired
    private IApiService apiService;
    @Autowired
    private BallAdminService adminService;
    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;
    @Resource
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
 IBallSafeChangeService safeChangeService;

    /**
     * Only getApiSwitch is read here, to decide whether getPayUrlSafe first tries
     * WowiSignUtil.testRecharge.
     */
    @Resource private SomeConfig someConfig;


    /**
     * Returns the gateway's pay link, or an empty string on a non-SUCCESS status, a blank link or
     * any exception, so callers must test with isBlank rather than null.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
        String url = paymentManagement.getUstdServer();
        try {
            // The apply date is the current server time, to the second.
            String date = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("pay_memberid", paymentManagement.getMerchantNo());          //商户号
            data.add("pay_applydate", date);          //订单时间
            data.add("pay_orderid", payRequest.getOrderNo());              //订单号
            data.add("pay_bankcode", paymentManagement.getPaymentCode());          //支付类型
            data.add("pay_notifyurl", paymentManagement.getUstdCallback());          //服务器通知
            data.add("pay_callbackurl", paymentManagement.getReturnUrl());        //回调显示地址
            // The amount string is parsed as a double and then formatted by format2; getPayUrlSafe
            // passes money.intValue(), so 10.9 arrives here as "10".
            data.add("pay_amount", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));            //交易金额

            // The signature base is the seven fields above, sorted, followed by &key= and the
            // payment key; that string is hashed with MD5 and upper-cased.
            String s = SignUtil.sortData(data.toSingleValueMap());
            s += "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toUpperCase();
            // return_type and pay_md5sign are added after signing, so neither is part of the
            // signed string; adding them earlier would change the hash.
            data.add("return_type", "json");      //返回类型
            data.add("pay_md5sign",   sign);          //md5签名(大写)
            apiLog.info("EG:{},请求签名数据：{},提交数据:{}",payRequest,s,data.toSingleValueMap());
            String response = restHttpsUtil.doPost(url,data,MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("EG请求支付响应:{}" ,response);
            // If the response is not valid JSON or parses to null, the resulting exception is
            // caught below and turned into an empty string.
            OUSPayResponse payCallBackDto = JsonUtil.fromJson(response, OUSPayResponse.class);
            if(!"SUCCESS".equals(payCallBackDto.getStatus())){
                return "";
            }
            String url1 = payCallBackDto.getPayInfo();
            if(StringUtils.isBlank(url1)){
                return "";
            }
            apiLog.info("EG请求支付成功:{}" ,url1);
            return url1;
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Builds the safe recharge record in memory and requests a link, storing the record only once
     * a link comes back; a blank link yields error code 103 and nothing is inserted.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the switch is set, testRecharge may answer in place of the gateway; a null result
        // falls through to the real request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) return map;
        }
        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .username(currentUser.getUserId().toString()).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        // The record keeps the same UrlAddress map that is returned to the caller.
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    /**
     * Every path, including failures and the caught exception, answers the literal success, so the
     * gateway gets the same reply whether or not the notice changed anything.
     */
    @Override
    public String payCallBack(OusPayCallBack payNotice) {
        apiLog.info("EG支付回调：{}", payNotice);
        try {
            // Only returncode 00 counts as paid; any other code is acknowledged without touching
            // the order.
            if(!"00".equals(payNotice.getReturncode())){
                return "success";
            }

            //安全充值
            if(payNotice.getOrderid().startsWith("SAEG")) {
                // Order numbers with the SAEG prefix belong to safe recharges and take the
                // parallel path in safeRecharge, which uses its own log and change services.
                return safeRecharge(payNotice);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderid());
            if (payOrder == null) {
                return "success";
            }

            // An existing balance change for this order means it was already credited; recharge
            // type 1 maps to change type 1, and any other type maps to 11.
            BallBalanceChange byOrderId =
                    ballBalanceChangeService.findByPlayerOrderId((payOrder.getType().intValue() == 1 ?
                            1 : 11), payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());   //支付类型：35EG
            // Rejects a notice whose order was created under a different payment channel; pay type
            // 35 is the one this class serves.
            if (paymentManagement.getPayType() != 35) {
                apiLog.info("EG订单支付与回调不匹配{}",payOrder);
                return "success";
            }

            // The callback signature covers exactly these six fields, sorted, then &key= and the
            // payment key, as upper-case MD5; the sign field itself is not in the map.
            Map<String, Object> data = new HashMap<>();
            data.put("memberid",payNotice.getMemberid());
            data.put("orderid",payNotice.getOrderid());
            data.put("transaction_id",payNotice.getTransaction_id());
            data.put("amount",payNotice.getAmount());
            data.put("datetime",payNotice.getDatetime());
            data.put("returncode",payNotice.getReturncode());
            String s = SignUtil.sortData(data);
            s += "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toUpperCase();
            if(!sign.equals(payNotice.getSign())){
                apiLog.info("EG支付回调:签名失败",payNotice);
                return "success";
            }

            //白名单IP
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
                // The whitelist check is a substring test of the ext field against the configured
                // whitelist; a blank whitelist or the literal text null skips it.
                if(!paymentManagement.getWhiteIp().contains(payNotice.getExt())){
                    return "success";
                }
            }

            // safeRecharge builds its lock key with the same prefix, so both paths share one key
            // space per order number.
            String key = "player_pay_callback:"+ payNotice.getOrderid();
            long o = redisUtil.getExpire(key);
            // A TTL of -1 or more is treated as the key already existing, meaning another notice
            // for this order is in flight. A key found without expiry is given three seconds so it
            // cannot block forever.
            if (o>=-1) {
                if (o==-1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            } else {
                //设置key
                long incr = redisUtil.incr(key, 1L);
                // The increment that created the key is followed by a five-second expiry. Only the
                // caller whose increment returned 1 goes on, so two notices arriving together
                // settle the order once.
                redisUtil.expire(key,5);
                if (incr>1) {
                    //防止重复处理
                    return "success";
                }
            }

            //已经失败成功
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                // Status 2 or 3 means the order already ended; only other statuses reach the
                // credit step.
                return "success";
            }
            // The reported amount is scaled by PLAYER_MONEY_UNIT into the stored integer unit, so
            // an amount of 100 becomes 100 times that unit in moneyReal; longValue drops any
            // fraction left after scaling.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            // The edit result is passed with the scaled amount to onIndSuccess, which performs the
            // rest of the success handling.
            boolean editRes = loggerRechargeService.edit(edit);
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return  "success";
        }
    }

    /**
     * Mirrors payCallBack for safe recharges, but reads the order and change record through the
     * safe services and checks change type 1 only.
     */
    private String safeRecharge(OusPayCallBack payNotice) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderid());
        if (payOrder == null) {
            return "success";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());

        if (byOrderId != null) {  //充值完成
            return "success";
        }

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 35) {
            apiLog.info("EG订单支付与回调不匹配{}",payOrder);
            return "success";
        }

        Map<String, Object> data = new HashMap<>();
        data.put("memberid",payNotice.getMemberid());
        data.put("orderid",payNotice.getOrderid());
        data.put("transaction_id",payNotice.getTransaction_id());
        data.put("amount",payNotice.getAmount());
        data.put("datetime",payNotice.getDatetime());
        data.put("returncode",payNotice.getReturncode());
        String s = SignUtil.sortData(data);
        s += "&key=" + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(s).toUpperCase();
        if(!sign.equals(payNotice.getSign())){
            apiLog.info("EG支付回调:签名失败",payNotice);
            return "success";
        }

        //白名单IP
        if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
            if(!paymentManagement.getWhiteIp().contains(payNotice.getExt())){
                return "success";
            }
        }

        String key = "player_pay_callback:"+ payNotice.getOrderid();
        long o = redisUtil.getExpire(key);
        if (o>=-1) {
            if (o==-1) {
                redisUtil.expire(key, 3);
            }
            return "success";
        } else {
            //设置key
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key,5);
            if (incr>1) {
                //防止重复处理
                return "success";
            }
        }

        //已经失败成功
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "success";
        }

        // Unlike the ordinary path, the raw reported amount string is stored as moneyParam and the
        // rest is left to editRe; no status or scaled amount is set here.
        payOrder.setMoneyParam(payNotice.getAmount());
        loggerSafeRechargeService.editRe(payOrder);
        return "success";

    }
}
