/*
 * Connects players to one external payment provider for both deposits and payouts. getPayUrl
 * builds a recharge record and uses requestPayUrl to get a checkout link. payCallBack later marks
 * that recharge paid and credits it through PlayerPayServiceImplXD.onIndSuccess. behalfRequest
 * submits a withdrawal payout, and behalfCallBack finishes it through
 * BallPayBehalfServiceImpl.onWithdrawalSuccess. Every request and callback is signed the same way:
 * payment key, private key, an action word and a seconds timestamp are joined, uppercased and
 * signed with the private key, while both callbacks share a per-order Redis key as a short lock
 * and check balance-change rows to avoid settling twice.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.ty.PayCallBackDtoTy;
import com.evredor.ball.bean.dto.api.pak.ty.PayParamBackDtoTy;
import com.evredor.ball.bean.dto.resp.BaseResponse;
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
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceTy;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplTy implements IPlayerPayServiceTy {

    /**
     * A named logger rather than a class logger, so every provider request, response and callback
     * in this class goes to the shared API log.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBallVipService vipService;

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
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired
    private IBallPayBehalfService payBehalfService;

    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    IBallBankCardService bankCardService;


    @Autowired
    IBallPlayerReportService ballPlayerReportService;
    @Autowired
    IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The record is built before the provider call but is handed to rechargeEditSuperName only
        // after a non-blank URL comes back.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount is truncated to whole units: a money of 99.7 is sent as "99", while the
        // record above was built from the untruncated value.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // Every failure inside requestPayUrl arrives here as an empty string, which becomes error
        // code 103.
        if (StringUtils.isBlank(payUrl)) return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        // The same "UrlAddress" map is stored on the recharge record and returned to the client.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * Returns the provider's pay_url, or an empty string on every failure path: response code 1, a
     * missing or blank pay_url, or any exception from HTTP or JSON handling, which is printed and
     * swallowed.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // ustdServer is the endpoint that receives the order request, and ustdCallback is sent as
        // the notify_url the provider calls back.
        String url = paymentManagement.getUstdServer();
        try {
            long timestamp = TimeUtil.getNowTimeSec();
            Map<String, Object> payMap = new HashMap<>();
            Map<String, Object> data = new HashMap<>();
            data.put("order_number", payParam.getOrderNo());
            data.put("total_price", payParam.getAmount());
            data.put("notify_url", paymentManagement.getUstdCallback());

            payMap.put("data", data);
            payMap.put("api_key", paymentManagement.getPaymentKey());
            payMap.put("timestamp", timestamp);
            payMap.put("action", "order");

            // The signed string is paymentKey + privateKey + "order" + timestamp, uppercased;
            // payCallBack rebuilds it with the same action word and the callback's own timestamp.
            String body = paymentManagement.getPaymentKey() + paymentManagement.getPrivateKey() + "order" +timestamp;
            String sign = WowiSignUtil.createSign(paymentManagement.getPrivateKey(), body.toUpperCase());
            // The signature is sent uppercased under "signed", next to the plain api_key and
            // timestamp.
            payMap.put("signed", sign.toUpperCase());

            apiLog.info("ty\u8bf7\u6c42\u652f\u4ed8\u6570\u636e\uff1a{}", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("ty\u8bf7\u6c42\u652f\u4ed8\u5730\u5740:{}", response);

            // A response that is not valid JSON throws into the catch below and yields an empty
            // string.
            PayParamBackDtoTy payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTy.class);
            if(1 == payCallBackDto.getCode())
            {
                return "";
            }
            Map resData = payCallBackDto.getData();

            if (resData.get("pay_url") == null)
                return "";
            String rurl = resData.get("pay_url").toString();
            if (StringUtils.isBlank(rurl))
                return "";
            return rurl;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Handles the provider's deposit notification and always returns an acknowledgement string;
     * rejections and errors are only logged. Checks run in order: envelope code, data status,
     * order lookup, prior balance change, pay type, signature, IP allow-list, Redis lock, order
     * status, and only then the update and credit.
     */
    @Override
    public String payCallBack(PayCallBackDtoTy payCallBackDto) {
        apiLog.info("ty\u652f\u4ed8\u56de\u8c03\uff1a{}", payCallBackDto);
        try {
            // An envelope code other than 1 is acknowledged without any processing.
            if(1 != payCallBackDto.getCode())
            {
                return "OK";
            }

            Map<String, Object> data = payCallBackDto.getData();

            // data.status must be "1"; a missing status throws, and the catch still answers "OK".
            String status = data.get("status").toString();
            if(!"1".equals(status))
            {
                return "ok";
            }
            String orderNo = data.get("order_number").toString();
            String timeStamp = data.get("timestamp").toString();
            String price = data.get("total_price").toString();

            // The reported price string, for example "100.50", becomes 100.5 here and is later
            // scaled to player money units.
            Double moneyr = Double.valueOf(price);

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(orderNo);
            if (payOrder == null) {
                apiLog.info("ty\u65e0\u6cd5\u627e\u5230\u652f\u4ed8\u8ba2\u5355");
                return "OK";
            }

            // An existing balance-change row of type 1 (for recharge type 1) or 11 (any other
            // type) means this order was already credited, so retries stop here.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Only payment configurations with pay type 62 are processed; a recharge made through
            // any other configuration is rejected here.
            if (paymentManagement.getPayType() != 62) {
                apiLog.info("ty\u8ba2\u5355\u652f\u4ed8\u4e0e\u56de\u8c03\u4e0d\u5339\u914d{}", payOrder);
                return "success";
            }

            // Same signed string as requestPayUrl, but it uses the timestamp from the callback
            // data, so the notification must echo the timestamp it was signed with.
            String body = paymentManagement.getPaymentKey() + paymentManagement.getPrivateKey() + "order" +timeStamp;
            String sign = WowiSignUtil.createSign(paymentManagement.getPrivateKey(), body.toUpperCase());
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("ty\u652f\u4ed8\u56de\u8c03:\u7b7e\u540d\u5931\u8d25", payCallBackDto);
                return "success";
            }

            // When whiteIp is set and is not the literal text "null", the callback's extInfo must
            // occur within it as a substring; otherwise the callback is acknowledged and dropped.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }

            // short-lived redis key so that only one concurrent callback per order is processed
            String key = "player_pay_callback:" + orderNo;
            // A result of -1 or above is treated as the key already existing; a -1 result gets a
            // 3-second expiry so a key without expiry cannot block this order for good.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) redisUtil.expire(key, 3);
                return "OK";
            }

            // incr is atomic, so if two callbacks both passed the expiry check, only the one that
            // gets 1 continues; the 5-second expiry lets the key lapse, and later retries then
            // stop at the status and balance-change checks.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1)
                return "OK";

            // Status 2 is what this method writes on success, and both 2 and 3 are treated as
            // final.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The price is scaled by PLAYER_MONEY_UNIT, and longValue then drops any fraction left
            // after scaling.
            Double mul = BigDecimalUtil.mul(moneyr, BigDecimalUtil.PLAYER_MONEY_UNIT);
            // The update carries only id, status 2 and moneyReal, so other recharge fields stay as
            // they were.
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result and the scaled amount are passed to onIndSuccess together with the
            // services it uses; the player credit happens there, not in this method.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * Sends a payout for one withdrawal and records the outcome on the withdrawal row. behalfMap
     * belongs to the caller and receives the request under "req", the raw response or exception
     * message under "res", and "timeout"=1 for connection or socket timeouts.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // usdtMoney is divided by the same PLAYER_MONEY_UNIT that payCallBack multiplies by,
            // so the provider receives the unscaled amount.
            double div = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT);

            long timestamp = TimeUtil.getNowTimeSec();
            Map<String, Object> payMap = new HashMap<>();
            Map<String, Object> data = new HashMap<>();
            data.put("order_number", withdrawal.getOrderNo());
            data.put("total_price", div);
            data.put("notify_url", ballPayBehalf.getLocalCallback());
            // The card's bank code, holder name and number become the payee fields bank_id, name
            // and account.
            data.put("bank_id", bankCard.getBackEncoding());
            data.put("name", bankCard.getCardName());
            data.put("account", bankCard.getCardNumber());

            payMap.put("data", data);
            payMap.put("api_key", ballPayBehalf.getPaymentKey());
            payMap.put("timestamp", timestamp);
            payMap.put("action", "payOrder");

            // The action word is "payOrder" in both the map and the signed string; behalfCallBack
            // rebuilds the signature with that same word.
            String body = ballPayBehalf.getPaymentKey() + ballPayBehalf.getPrivateKey() + "payOrder" +timestamp;
            String sign = WowiSignUtil.createSign(ballPayBehalf.getPrivateKey(), body.toUpperCase());
            payMap.put("signed", sign.toUpperCase());

            apiLog.info("ty\u8bf7\u6c42\u4ee3\u4ed8\u6570\u636e\uff1a{}", payMap);
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("ty\u8bf7\u6c42\u4ee3\u4ed8:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoTy payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTy.class);
            // Success needs code 1 and data.status "0". Only then is the withdrawal set to status
            // 5, with behalfId and behalfTime recorded, and behalfCallBack later uses that
            // behalfId to find the payout configuration.
            if(1 == payCallBackDto.getCode())
            {
                Map<String, Object> resData = payCallBackDto.getData();
                String status = resData.get("status").toString();
                if ("0".equals(status)) {
                    loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                            .status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate())
                            .remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());

                    return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
                }
            }

            // Any other response keeps the status unchanged and stores the provider's msg as
            // remarkFail; the failure response carries the whole response object's string form.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(String.valueOf(payCallBackDto.getMsg())).build());

            return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
        } catch (ResourceAccessException ex) {
            // Timeouts only flag behalfMap and set the message; unlike the generic catch, they
            // write no remarkFail to the withdrawal.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // Long messages are cut to 250 characters, so a 300-character message keeps its first
            // 250, and a null message stays null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(failMessage).build());
        }
        // All three catch paths end here with "error[message]", and a null message yields
        // "error[null]".
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }


    /**
     * Settles a payout from the provider's notification; it returns nothing and stops silently at
     * each failed check, without the try/catch the deposit callback has.
     */
    @Override
    public void behalfCallBack(PayCallBackDtoTy payNotice) {
        apiLog.info("ty\u4ee3\u4ed8\u56de\u8c03:{}", payNotice);
        Map<String, Object> data = payNotice.getData();
        // All four data fields are read before any check. Statuses "1" and "0" then return at
        // once, leaving the withdrawal unchanged.
        String status = data.get("status").toString();
        String orderNo = data.get("order_number").toString();
        String timeStamp = data.get("timestamp").toString();
        String orderNoThr = data.get("orderNo").toString();
        if("1".equals(status) || "0".equals(status))
        {
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(orderNo);
        if (withdrawal == null) {
            return;
        }
        // A withdrawal in status 8 is never touched by this callback.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        // A type-12 balance-change row for this order means the payout was already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        // The configuration is found through the behalfId that behalfRequest stored on the
        // withdrawal.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

        // As with deposits, only payout configurations whose payType2 is 62 are handled.
        if (ballPayBehalf.getPayType2() != 62) {
            apiLog.info("ty\u4ee3\u4ed8\u8ba2\u5355\u652f\u4ed8\u4e0e\u56de\u8c03\u4e0d\u5339\u914d{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("ty\u4ee3\u4ed8,\u8bf7\u6c42IP\u9650\u5236:{}", payNotice.getExtInfo());
                return;
            }
        }

        // Rebuilt with "payOrder" and the callback's timestamp, matching the signing in
        // behalfRequest.
        String body = ballPayBehalf.getPaymentKey() + ballPayBehalf.getPrivateKey() + "payOrder" + timeStamp;
        String sign = WowiSignUtil.createSign(ballPayBehalf.getPrivateKey(), body.toUpperCase());
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("ty\u4ee3\u4ed8\u56de\u8c03:\u7b7e\u540d\u5931\u8d25", payNotice);
            return;
        }

        // short-lived redis key so that only one concurrent callback per order is processed
        String key = "player_pay_callback:" + orderNo;
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) redisUtil.expire(key, 3);
            return;
        }

        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1)
            return;

        // This status check comes after the lock, and 4 is the value this method writes on
        // success.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("ty\u4ee3\u4ed8\u56de\u8c03:\u91cd\u590d\u56de\u8c03");
            return;
        }

        // The update starts from the id alone and records "sys" as the operator plus the current
        // time.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        // Provider status "2" maps to withdrawal status 4 and "-1" to 6; behalfNo stores the
        // provider's own orderNo.
        if("2".equals(status))
        {
            edit.setStatus(4);
        }
        else if("-1".equals(status))
        {
            edit.setStatus(6);
        }
        edit.setBehalfNo(orderNoThr);

        Boolean res = loggerWithdrawalService.edit(edit);
        // Only a successful write of status 4 triggers onWithdrawalSuccess, which gets the player,
        // the current system config and the balance, card, report, calendar and risk services;
        // status 6 only updates the row.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService,
                    ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }
}
