/*
 * Connects player deposits and withdrawals to the Wowi gateway. It sends JSON requests
 * authenticated by X-SECRET and X-SN headers for pay links and payouts, then checks the gateway's
 * later callbacks before updating orders. A deposit runs getPayUrlAllWowSafe, then requestPayUrl,
 * and later payCallBack, which hands orders prefixed SAWO to safeRecharge instead of the normal
 * recharge log. A payout runs behalfRequest, which marks the withdrawal as sent, and then
 * behalfCallBack, which settles it. All callback paths first check the stored channel type, a
 * signature over the raw body and an optional IP whitelist. They share one Redis key space,
 * "player_pay_callback:" plus the reference id, so only one concurrent delivery per order gets
 * through.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.wowi.PayCallBackDtoWowi;
import com.evredor.ball.bean.dto.api.egy.wowi.PayParamBackDtoWowi;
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
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceWowi;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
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
public class PlayerPayServiceImplWowi implements IPlayerPayServiceWowi {

    /**
     * Writes to the logger named API_LOG rather than a class logger, so every gateway request,
     * response and callback in this class goes to that one log.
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
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;


    /**
     * Only its apiSwitch is read here: when it is set, getPayUrlAllWowSafe first offers the order
     * to WowiSignUtil.testRecharge.
     */
    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * 获取平台支付地址,安全
     */
    @Override
    public BaseResponse getPayUrlAllWowSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // On the gateway path this record is stored only after a pay link has been obtained, so a
        // failed request leaves no row from this method.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        if (this.someConfig.getApiSwitch() != null) {
            // A non-null response from testRecharge skips the gateway call entirely; a null one
            // falls through to the real request.
            BaseResponse map = WowiSignUtil.testRecharge(build, this.loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // requestPayUrl reads only orderNo and amount from this parameter object. The amount is
        // truncated to whole units, e.g. 99.9 is sent as "99".
        String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build()
        );
        // requestPayUrl reports every failure as an empty string, so a blank result is the only
        // failure signal here.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The link is wrapped under UrlAddress, and the same map is both stored on the record and
        // returned to the client.
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        this.loggerSafeRechargeService.insert(build);
        if (build.getId() != null)
            return BaseResponse.successWithData(map);
        return BaseResponse.successWithData(map);
    }

    /**
     * 请求支付地址
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The channel's ustdServer field holds the request endpoint, and its ustdCallback is sent
        // to the gateway as the notify address.
        String url = paymentManagement.getUstdServer();

        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("referenceId", payParam.getOrderNo());
            // Each request gets a random letters-only customer name whose length comes from
            // TimeUtil.getRandomNum(5, 10). The phone number is a fixed value.
            payMap.put("customerName", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(5, 10)));
            payMap.put("amount", payParam.getAmount());
            payMap.put("phoneNumber", "201234567890");
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            Map<String, String> header = new HashMap<>();
            // The channel's paymentKey and merchantNo are sent as the X-SECRET and X-SN headers,
            // and the body is sent as JSON.
            header.put("X-SECRET", paymentManagement.getPaymentKey());
            header.put("X-SN", paymentManagement.getMerchantNo());
            header.put("Content-Type", "application/json");

            apiLog.info("wowi请求支付数据：{}", payMap);

            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            apiLog.info("wowi请求支付地址:{}", response);
            PayParamBackDtoWowi payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWowi.class);
            // Any code other than SUCCESS, a missing url entry in data, or a blank url all give
            // "". Any exception thrown while posting or parsing is caught below and also gives "".
            if (!"SUCCESS".equals(payCallBackDto.getCode())) {
                return "";
            }
            Map resData = payCallBackDto.getData();

            if (resData.get("url") == null) {
                return "";
            }
            String rurl = resData.get("url").toString();

            if (StringUtils.isBlank(rurl)) {
                return "";
            }

            return rurl;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 支付回调
     */
    @Override
    public String payCallBack(PayCallBackDtoWowi payCallBackDto, String payNotice) {


        apiLog.info("wowi支付回调：{}", payCallBackDto);

        try {

            // Only SUCCEED notices are processed. Any other status is answered with OK and the
            // order is left untouched.
            if (!"SUCCEED".equals(payCallBackDto.getStatus())) {
                return "OK";
            }
            // SAWO 前缀的订单走保险箱充值
            if (payCallBackDto.getReferenceId().startsWith("SAWO")) {
                return safeRecharge(payCallBackDto, payNotice);
            }
            // 根据订单号获取订单信息
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getReferenceId());
            // An unknown reference id is answered with OK rather than rejected.
            if (payOrder == null) {
                apiLog.info("wowi无法找到支付订单");
                return "OK";
            }

            //再次判断是否已经存在成功记录，避免重复相加钱包
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            // An existing balance change for this order means the wallet was already credited. The
            // change type is 1 for recharge type 1 and 11 for any other type.
            if (byOrderId != null) {
                return "OK";
            }
            // 判断渠道是否正确
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // The stored order's channel must have payType 41, the only type accepted here. A
            // mismatch returns "success" without changing anything.
            if (paymentManagement.getPayType() != 41) {
                apiLog.info("wowi订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // 判断签名是否正确
            String sign = WowiSignUtil.createSign(paymentManagement.getPaymentKey(), payNotice);
            // The signature is recomputed from the channel key over the raw notice body payNotice,
            // not over the parsed DTO, and it must equal the sign field exactly.
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("wowi支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // A whitelist counts as configured when it is neither blank nor the text "null". In
            // that case the notice's extInfo must appear inside it as a substring, or the notice
            // is dropped with OK.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }

            //判断订单重复性
            String key = "player_pay_callback:" + payCallBackDto.getReferenceId();
            // A TTL of -1 or more is treated as the key already existing, meaning another delivery
            // is in flight. If the TTL is -1 (no expiry), a 3-second expiry is set so the key
            // cannot linger, and this delivery is answered with OK.
            long ttl = redisUtil.getExpire(key);
            if (ttl >= -1) {
                if (ttl == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // incr is atomic, so of two deliveries that both pass the TTL check, the first gets 1
            // and proceeds while the second gets 2 and returns. After the 5-second expiry, a later
            // redelivery reaches the balance-change check instead.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }


            // 如果订单状态是未支付，就将订单修改为支付成功
            if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
                // moneyReal is taken from the gateway's receivedAmount, not from the ordered
                // amount. It is scaled by PLAYER_MONEY_UNIT and truncated by longValue; if the
                // unit were 100, "50.5" would become 5050.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getReceivedAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                // Status 2 and moneyReal are saved first. The shared onIndSuccess handler then
                // receives the saved edit and its result and does the remaining success work.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "OK";
            }
        } catch (Exception e) {
            // Any exception is logged and still answered with OK, so a failure here never returns
            // an error to the caller.
            e.printStackTrace();
            return "OK";
        }

        return "OK";
    }


    /**
     * Handles SAWO-prefixed deposits against the safe-recharge log, with the same checks in the
     * same order as payCallBack. The differences are that the duplicate check looks for a safe
     * change of type 1 and the crediting is left to editRe. Its checked exceptions reach
     * payCallBack's catch, which answers OK.
     */
    private String safeRecharge(PayCallBackDtoWowi payCallBackDto, String payNotice) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getReferenceId());
        if (payOrder == null) {
            apiLog.info("wowi无法找到支付订单");
            return "OK";
        }
        //再次判断是否已经存在成功记录，避免重复相加钱包
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        // 判断渠道是否正确
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

        if (paymentManagement.getPayType() != 41) {
            apiLog.info("wowi订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        // 判断签名是否正确
        String sign = WowiSignUtil.createSign(paymentManagement.getPaymentKey(), payNotice);
        if (!sign.equals(payCallBackDto.getSign())) {
            apiLog.info("wowi支付回调:签名失败", payCallBackDto);
            return "success";
        }

        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }

        //判断订单重复性
        String key = "player_pay_callback:" + payCallBackDto.getReferenceId();
        // This uses the same key prefix as normal recharges and payouts, keyed only by reference
        // id, so the three callback kinds share one dedupe space.
        long ttl = redisUtil.getExpire(key);
        if (ttl >= -1) {
            if (ttl == -1) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "OK";
        }


        // 如果订单状态是未支付，就将订单修改为支付成功
        if (payOrder.getStatus() != 2 && payOrder.getStatus() != 3) {
            // The received amount is passed on as the raw string moneyParam. Scaling and crediting
            // are left to editRe rather than done here as in payCallBack.
            payOrder.setMoneyParam(payCallBackDto.getReceivedAmount());
            this.loggerSafeRechargeService.editRe(payOrder);
            return "OK";
        }
        return "OK";
    }

    /**
     * 请求代付
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // The payout endpoint comes from the behalf channel, not the payment channel, and that
        // channel's localCallback is sent as the notify address.
        String url = ballPayBehalf.getServerUrl();

        String failMessage = null;
        try {
            // usdtMoney is stored in player money units and divided back before sending. It is
            // sent through string concatenation, so a whole quotient such as 150 goes out as
            // "150.0".
            double div = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT);
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("referenceId", withdrawal.getOrderNo());
            payMap.put("cardNo", bankCard.getCardNumber());
            payMap.put("customerName", bankCard.getCardName());
            payMap.put("amount", div + "");
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());

            Map<String, String> header = new HashMap<>();
            header.put("X-SECRET", ballPayBehalf.getPaymentKey());
            header.put("X-SN", ballPayBehalf.getMerchantNo());
            header.put("Content-Type", "application/json");

            apiLog.info("wowi请求代付数据：{}", payMap);
            // behalfMap belongs to the caller and is filled as a side record. req holds the
            // request body, res holds the raw response or exception message, and timeout is set to
            // 1 on network timeouts.
            behalfMap.put("req", payMap);

            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("wowi请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoWowi payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWowi.class);

            // On SUCCESS the withdrawal moves to status 5 and records the behalf channel id and
            // time. behalfCallBack later uses that behalfId to find the channel for its checks.
            if ("SUCCESS".equals(payCallBackDto.getCode())) {
                BallLoggerWithdrawal updateStatus = BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis())
                        .build();
                loggerWithdrawalService.edit(updateStatus);
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // A rejection keeps the withdrawal's status and only stores the gateway's message
                // as remarkFail. The failure response carries the whole parsed reply as text.
                BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getMessage())).build();
                loggerWithdrawalService.edit(edit);
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // On timeouts the withdrawal record is left untouched; only behalfMap and the returned
            // message record the error.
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
            // Other errors are cut to 250 characters before being saved as remarkFail, e.g. a
            // 300-character message keeps only its first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage).build();
            loggerWithdrawalService.edit(edit);
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * 代付回调
     */
    @Override
    public void behalfCallBack(PayCallBackDtoWowi payNotice, String notice) {
        apiLog.info("wowi代付回调:{}", payNotice);

        // ON_PROCESS and TO_PROCESS notices are ignored; every other status goes on to the checks
        // below.
        if (!"ON_PROCESS".equals(payNotice.getStatus()) && !"TO_PROCESS".equals(payNotice.getStatus())) {

        } else {
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getReferenceId());
        if (withdrawal == null) {
            return;
        }

        // Withdrawals at status 8 are left alone.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        //再次判断是否已经存在成功记录，避免重复相加钱包
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        // An existing balance change of type 12 for this order ends processing, so the wallet side
        // is never applied twice.
        if (byOrderId != null) {
            return;
        }


        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // behalfId was stored by behalfRequest when the payout was accepted. The channel it points
        // to must have payType2 41.
        if (ballPayBehalf.getPayType2() != 41) {
            apiLog.info("wowi代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        // The notice passes when no whitelist is set (blank or the text "null") or when the
        // whitelist contains extInfo; anything else is logged and dropped.
        if (ballPayBehalf == null || StringUtils.isBlank(ballPayBehalf.getWhiteIp()) || "null".equals(ballPayBehalf.getWhiteIp()) || ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
        } else {
            apiLog.info("wowi代付,请求IP限制:{}", payNotice.getExtInfo());
            return;
        }


        // 判断签名是否正确
        String sign = "";
        // The signature is checked with the behalf channel's key over the raw body notice, not
        // over the parsed DTO.
        sign = WowiSignUtil.createSign(ballPayBehalf.getPaymentKey(), notice);

        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("wowi支付回调:签名失败", payNotice);
            return;
        }


        String key = "player_pay_callback:" + payNotice.getReferenceId();
        // This is the same Redis claim as the deposit paths: an existing key, or a losing incr,
        // ends the call without any change.
        long ttl = redisUtil.getExpire(key);
        if (ttl >= -1) {
            if (ttl == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // 已经代付成功的订单不再处理
        if (withdrawal.getStatus() == 4) {
            apiLog.info("wowi代付回调:重复回调");
            return;
        }

        // Because the edit is built from the id alone, only oker, updatedAt, status and behalfNo
        // are written. Statuses other than SUCCEED, FAILED or ERROR leave status unset.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder()
                .id(withdrawal.getId())
                .build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        if ("SUCCEED".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else if ("FAILED".equals(payNotice.getStatus()) || "ERROR".equals(payNotice.getStatus())) {
            edit.setStatus(6);
        }

        // The gateway's own id for the payout is kept as behalfNo.
        edit.setBehalfNo(payNotice.getId());

        Boolean res = loggerWithdrawalService.edit(edit);

        // Only a saved SUCCEED outcome runs onWithdrawalSuccess, with a freshly loaded player.
        // FAILED or ERROR only stores status 6 here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }

}
