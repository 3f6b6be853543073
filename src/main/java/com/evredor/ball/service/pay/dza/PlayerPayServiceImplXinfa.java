/*
 * Connects the player wallet to one external payment gateway: it builds MD5-signed requests for
 * top-up payment links and for bank payouts, and it handles the gateway's asynchronous callbacks
 * for both. Top-ups come in two kinds, ordinary recharge orders and safe-lock recharge orders; the
 * callback tells them apart by the order-number prefix, and each kind has its own log service.
 * Every callback path checks the same things in turn: the order exists, it has not already been
 * credited, the channel is pay type 77, the signature matches, the caller passes the whitelist,
 * and a short Redis guard passes. The order record is changed only after all of these pass.
 */
package com.evredor.ball.service.pay.dza;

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
import com.evredor.ball.bean.dto.api.dza.xinfa.BehalfCallBackDtoXinfa;
import com.evredor.ball.bean.dto.api.dza.xinfa.PayCallBackDtoXinfa;
import com.evredor.ball.bean.dto.api.dza.xinfa.PayParamBackDtoXinfa;
import com.evredor.ball.bean.dto.api.egy.tda.PayParamBackDtoTda;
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
import com.evredor.ball.service.pay.impl.PlayerPayServiceImplXD;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
public class PlayerPayServiceImplXinfa implements IPlayerPayServiceXinfa {

    /**
     * The logger is looked up by the name API_LOG rather than by class, so all gateway traffic
     * goes to that shared log.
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
    IBallLoggerSafeRechargeService loggerSafeRechargeService;

    @Resource
    IBallSafeChangeService safeChangeService;

    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Autowired
    RestHttpsUtil restHttpsUtil;


    /**
     * 获取支付链接
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The recharge record is built first but is only saved after a usable link comes back, so
        // a failed request leaves nothing stored here.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // The amount is cut to a whole number before it is sent, so 100.75 goes out as "100";
        // requestPayUrl then parses that string back to the int 100.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl returns "" for every failure, including exceptions, so this blank check is
        // the only failure signal.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // Storing the order is left to rechargeEditSuperName after the link is attached, so the
        // saved record carries the URL the player received.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * 安全锁获取支付链接
     *
     * @param orderId
     * @param payType
     * @return
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // This mirrors getPayUrl but writes a safe-lock recharge record through its own log
        // service instead of the normal recharge log.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        /**
         * 接口开关开启时先做测试充值检测
         */
        if (someConfig.getApiSwitch() != null) {
            // When the API switch is set at all, whatever its value, a non-null result from
            // testRecharge is returned at once, and no gateway request or insert happens.
            BaseResponse testResult = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (testResult != null) {
                return testResult;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // Success depends on insert filling in the generated id; if the id is still null, the
        // player gets the same error as a failed link, even though the gateway link was already
        // created.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    /**
     * 请求支付地址
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {

        // The gateway address comes from the channel's ustdServer field, and its callback address
        // comes from ustdCallback.
        String url = paymentManagement.getUstdServer();

        try {

            Map<String, Object> payMap = new HashMap<>();
            // The current time in seconds goes into the signed fields, so each request signs
            // differently even for the same order.
            long time = TimeUtil.getNowTimeSec();
            payMap.put("mch_id", paymentManagement.getMerchantNo());
            payMap.put("ptype", paymentManagement.getPaymentCode());
            payMap.put("order_sn", payParam.getOrderNo());
            payMap.put("money", Double.valueOf(payParam.getAmount()).intValue());
            payMap.put("notify_url", paymentManagement.getUstdCallback());
            payMap.put("time", time);
            // The sign covers every field put in so far, with the channel key appended as &key=.
            // The sign itself is added afterwards, so it is never part of its own source.
            String signSource = SignUtil.sortData(payMap) + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signSource);
            payMap.put("sign", sign);
            apiLog.info("XINFA请求支付数据：{},签名:{}", payMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("XINFA请求支付地址:{}", response);
            // The reply is read with the field layout of PayParamBackDtoTda. A code of exactly "1"
            // is success, and the link is read from data.pay_url.
            PayParamBackDtoTda payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTda.class);
            if (!"1".equals(payCallBackDto.getCode())) {
                return "";
            }
            Map<String, String> dmap = payCallBackDto.getData();
            Object payUrl = dmap.get("pay_url");
            // A missing or blank pay_url is treated like a failed request and returns "".
            if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            return payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 充值回调
     */
    @Override
    public String payCallBack(PayCallBackDtoXinfa payCallBackDto) {
        // The reply string tells the gateway the callback was received. Nearly every outcome,
        // skipped or failed, returns "OK"; only a channel mismatch or a bad signature returns
        // "success".
        apiLog.info("XINFA支付回调：{}", payCallBackDto);
        try {

            // Callbacks with a status other than 1 are acknowledged with no change to the order.
            if (1 != payCallBackDto.getStatus().intValue()) {
                return "OK";
            }

            // Order numbers that start with SAXINFA belong to safe-lock recharges and are handed
            // to safeRecharge, which runs the same checks against the safe-lock tables.
            if (payCallBackDto.getOut_order_sn().startsWith("SAXINFA")) {
                return safeRecharge(payCallBackDto);
            }

            //--订单验证
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOut_order_sn());
            if (payOrder == null) {
                apiLog.info("XINFA无法找到支付订单");
                return "OK";
            }
            //--是否上分
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            //------------订单验证结束
            //找到支付渠道信息
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // Only channels whose pay type is 77 are handled here; an order paid through another
            // channel is not processed by this gateway's callback.
            if (paymentManagement.getPayType() != 77) {
                apiLog.info("XINFA订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The signature is rebuilt from exactly these five callback fields plus the channel
            // key. A field that the gateway adds later but does not sign will not affect the
            // check.
            Map<String, Object> data = new HashMap<>();
            data.put("money", payCallBackDto.getMoney());
            data.put("out_order_sn", payCallBackDto.getOut_order_sn());
            data.put("status", payCallBackDto.getStatus());
            data.put("time", payCallBackDto.getTime());
            data.put("transfer_order", payCallBackDto.getTransfer_order());
            String sign = SignUtil.sortData(data) + "&key=" + paymentManagement.getPaymentKey();
            String trueSign = PasswordUtil.genMd5(sign);
            // The signature is checked before the whitelist and before the Redis guard, so an
            // unsigned callback never touches Redis.
            if (!signMatches(trueSign, payCallBackDto.getSign())) {
                apiLog.info("XINFA支付回调:签名失败", payCallBackDto);
                return "success";
            }

            //--白名單
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !("null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            {
                //--防重复请求
                String key = "player_pay_callback:" + payCallBackDto.getOut_order_sn();
                // Redis guard against concurrent duplicate callbacks for one order. Any TTL of -1
                // or more means the key already exists, so the call is dropped. A key with no
                // expiry (-1) is given 3 seconds so it cannot block the order forever.
                long expire = redisUtil.getExpire(key);
                if (expire >= -1L) {
                    if (expire == -1L) {
                        redisUtil.expire(key, 3L);
                    }
                    return "OK";
                }
                // When the key is absent, the first caller's incr returns 1 and continues. A
                // racing second caller gets 2 and stops. The key then lives for 5 seconds.
                long incr = redisUtil.incr(key, 1L);
                redisUtil.expire(key, 5L);
                if (incr > 1L) {
                    return "OK";
                }
            }
            //状态判断处理
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {

                return "OK";
            } else {
                // The reported money string is scaled by PLAYER_MONEY_UNIT and then truncated with
                // longValue. The result is stored as moneyReal, so the credited amount follows the
                // gateway's figure, not the amount first requested.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getMoney()), BigDecimalUtil.PLAYER_MONEY_UNIT);
                //订单信息更新
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                // The update carries only the id, status 2 and moneyReal, so other fields of the
                // record are left alone.
                boolean editRes = loggerRechargeService.edit(edit);
                // The crediting and notification that follow are shared with other gateways. This
                // call passes along the order, the channel, the scaled amount, the update, and
                // whether the update succeeded.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            }

            return "OK";

        } catch (Exception e) {
            // Any exception, including a missing status or money that cannot be parsed, is logged
            // and acknowledged with "OK", so the gateway is not asked to retry.
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * 安全锁充值回调
     *
     * @param payCallBackDto
     * @return
     * @throws ParseException
     * @throws IOException
     * @throws ToBalanceNotEnoughException
     */
    private String safeRecharge(PayCallBackDtoXinfa payCallBackDto) throws ParseException, IOException,
            ToBalanceNotEnoughException
    {
        // Safe-lock counterpart of payCallBack. It has the same order of checks and the same reply
        // strings, but uses the safe-lock recharge log and safe change records. Exceptions go up
        // to payCallBack's catch.
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOut_order_sn());
        if (payOrder == null) {
            apiLog.info("XINFA无法找到支付订单");
            return "OK";
        }
        //--是否上分
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1,payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        //------------订单验证结束
        //找到支付渠道信息
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

        // As in the normal path, only pay type 77 channels pass.
        if (paymentManagement.getPayType() != 77) {
            apiLog.info("XINFA订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        Map<String, Object> data = new HashMap<>();
        data.put("money", payCallBackDto.getMoney());
        data.put("out_order_sn", payCallBackDto.getOut_order_sn());
        data.put("status", payCallBackDto.getStatus());
        data.put("time", payCallBackDto.getTime());
        data.put("transfer_order", payCallBackDto.getTransfer_order());
        String sign = SignUtil.sortData(data) + "&key=" + paymentManagement.getPaymentKey();
        String trueSign = PasswordUtil.genMd5(sign);
        // The signed fields and key layout are identical to the normal recharge callback.
        if (!signMatches(trueSign, payCallBackDto.getSign())) {
            apiLog.info("XINFA支付回调:签名失败", payCallBackDto);
            return "success";
        }

        //--白名單
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !("null".equals(paymentManagement.getWhiteIp()))) {
            if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
        }
        {
            //--防重复请求
            String key = "player_pay_callback:" + payCallBackDto.getOut_order_sn();
            // Uses the same key prefix as normal recharges, so a safe-lock order and a normal
            // order with the same number would share one guard.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1L) {
                if (expire == -1L) {
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1L) {
                return "OK";
            }
        }
        //状态判断处理
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        } else {
            // The callback's money string is copied onto the loaded order and the whole order is
            // handed to editRe. Unlike the normal path, no scaling happens in this method.
            payOrder.setMoneyParam(payCallBackDto.getMoney());
            loggerSafeRechargeService.editRe(payOrder);

        }

        return "OK";
    }

    /**
     * Returns false if either sign is null. MessageDigest.isEqual compares the UTF-8 bytes in time
     * that does not depend on where they first differ. The match is case-sensitive, so an
     * upper-case hex sign will not match a lower-case one.
     */
    private static boolean signMatches(String expected, String actual) {
        return expected != null && actual != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 请求平台代付
     * <p>
     * (仅发起代付请求，而非表示成功请求到三方代付接口)
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {

        //APi地址
        String url = ballPayBehalf.getServerUrl();

        // The error text from whichever catch branch runs; it is only used for the failure reply
        // at the end.
        String failMessage = null;

        try {

            // The stored withdrawal amount is divided by PLAYER_MONEY_UNIT to get the currency
            // amount, then format2 turns it into the money string that is signed and sent.
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT);

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchant_id", ballPayBehalf.getMerchantNo());
            payMap.put("out_trade_no", withdrawal.getOrderNo());
            payMap.put("money", BigDecimalUtil.format2(div));
            payMap.put("bank_name", bankCard.getBankName());
            payMap.put("bank_num", bankCard.getCardNumber());
            payMap.put("account_name", bankCard.getCardName());
            // The email field is a fixed value sent with every payout and included in the sign.
            payMap.put("email", "payout@mail.example");
            payMap.put("notify_url", ballPayBehalf.getLocalCallback());
            String signSource = SignUtil.sortData(payMap) + "&key=" + ballPayBehalf.getPaymentKey();
            String signStr = PasswordUtil.genMd5(signSource);
            apiLog.info("XINFA请求代付数据：{},签名:{}", payMap, signStr);
            // As with payment links, the sign is added only after it has been computed over the
            // other fields.
            payMap.put("sign", signStr);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("XINFA请求代付:{}:{}", response, withdrawal.getOrderNo());
            // The raw reply is written into the caller's behalfMap before it is parsed, so the
            // caller can see it even if parsing fails.
            behalfMap.put("res", response);
            PayParamBackDtoXinfa payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoXinfa.class);
            // A status of "success" only means the gateway accepted the request. The withdrawal
            // moves to status 5 with the payout channel and request time recorded; the final
            // result comes later through behalfCallBack.
            if ("success".equals(payCallBackDto.getStatus())) {

                /**
                 * 订单信息更新
                 */
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).
                        status(5).
                        usdtMoney(withdrawal.getUsdtMoney()).
                        usdtRate(withdrawal.getUsdtRate()).remarkFail("").
                        behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                /**
                 * 订单信息更新
                 */
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).
                        remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }

        } catch (ResourceAccessException ex) {
            // On a timeout or connection error, behalfMap gets timeout=1 and the withdrawal record
            // is not edited, because the gateway may still have taken the request.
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
            // Other errors have their message cut to 250 characters before it is stored as
            // remarkFail. For example, a 300-character message keeps only its first 250.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).
                    remarkFail(failMessage).build());
        }
        // Reached only through one of the catch branches; the try block returns on both the
        // accepted and the rejected paths.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }


    /**
     * 代付回调
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoXinfa payNotice) {
        apiLog.info("XINFA代付回调:{}", payNotice);
        // Statuses 2 and 3 are dropped before any lookup.
        if (Integer.valueOf(2).equals(payNotice.getStatus()) || Integer.valueOf(3).equals(payNotice.getStatus())) {
            return;
        }

        // Payouts are matched by the merchant order number the gateway echoes back.
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOut_order_sn());
        if (withdrawal == null) {
            return;
        }

        // Withdrawals at status 8 are not touched by callbacks.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        //是否已有账变记录
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }


        //找到代付渠道信息
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

        // The channel must have payType2 set to 77 to be settled here.
        if (ballPayBehalf.getPayType2() != 77) {
            apiLog.info("XINFA代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        //--白名單
        if (null == ballPayBehalf || StringUtils.isBlank(ballPayBehalf.getWhiteIp()) || ("null".equals(ballPayBehalf.getWhiteIp()))) {
        } else {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("XINFA代付请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        // Six payout fields plus the channel key make up the signed string; merchant_id is signed
        // here but not in recharge callbacks.
        Map<String, Object> data = new HashMap<>();
        data.put("merchant_id", payNotice.getMerchant_id());
        data.put("transfer_order", payNotice.getTransfer_order());
        data.put("out_order_sn", payNotice.getOut_order_sn());
        data.put("status", payNotice.getStatus());
        data.put("money", payNotice.getMoney());
        data.put("time", payNotice.getTime());
        String sign = SignUtil.sortData(data) + "&key=" + ballPayBehalf.getPaymentKey();
        String trueSign = PasswordUtil.genMd5(sign);
        if (!signMatches(trueSign, payNotice.getSign())) {
            apiLog.info("XINFA代付回调:签名失败", payNotice);
            return;
        }


        {
            //--防重复请求
            String key = "player_pay_callback:" + payNotice.getOut_order_sn();
            // Same Redis guard as for recharges, under the same key prefix.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1L) {
                if (expire == -1L) {
                    redisUtil.expire(key, 3L);
                }
                return;
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1L) {
                return;
            }
        }

        //状态判断处理
        if (withdrawal.getStatus() == 4) {
            apiLog.info("XINFA代付回调:重复回调");
            return;
        }
        // The update is built from the id alone, so only the fields set below change. The operator
        // is recorded as sys.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        // A callback status of 1 sets the withdrawal to 4, and 0 sets it to 6. The gateway's
        // transfer_order is stored as the payout number.
        if (1 == payNotice.getStatus()) {
            edit.setStatus(4);
        } else if (0 == payNotice.getStatus()) {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getTransfer_order());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Follow-up work runs only when the update was saved and the new status is 4. The player
        // is loaded and the shared success routine receives the current system config along with
        // the report, calendar and risk services.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService,
                    ballPlayerReportService, ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(),
                    loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
