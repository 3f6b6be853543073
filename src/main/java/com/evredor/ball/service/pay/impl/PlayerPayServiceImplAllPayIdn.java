/*
 * Connects player deposits and withdrawal payouts to one payment gateway that signs its form
 * fields with MD5. A deposit call builds a recharge row and posts a signed order through
 * requestPayUrl, then returns the gateway's pay page under the key UrlAddress. The gateway's
 * deposit notice comes back to payCallBack, which sends safe-box orders to safeRecharge and passes
 * both kinds through noticeAccepted before settling them. Payouts go out through behalfRequest,
 * which moves the withdrawal row to status 5, and behalfCallBack later settles that row to status
 * 4 or 6. Repeat notices are held off by a per-order Redis key and by checks for existing balance
 * or safe change rows.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBank;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.behalfcha.PayBehalfCallBackDtoCHA;
import com.evredor.ball.bean.dto.api.ind.behalfcha.PayBehalfNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayCallBackDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayRequestDtoCHA;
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
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceAllPay;
import com.evredor.ball.service.pay.IPlayerPayServiceAllPayIdn;
import com.evredor.ball.service.pay.IPlayerPayServiceCHA;
import com.evredor.ball.service.pay.IPlayerPayServiceWOW;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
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

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplAllPayIdn implements IPlayerPayServiceAllPayIdn, IPlayerPayServiceAllPay, IPlayerPayServiceCHA,
        IPlayerPayServiceWOW {
    /**
     * A named logger rather than a class logger, so every request, response and notice of this
     * gateway is written to the API_LOG stream.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @javax.annotation.Resource
    IBallVipService vipService;
    @Autowired
    com.evredor.ball.service.impl.player.PlayerServiceImpl playerService;
    /**
     * Holds the per-order repeat keys that noticeAccepted and behalfCallBack use to let only one
     * notice through within a few seconds.
     */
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
    IApiService apiService;
    @Autowired
    BallAdminService adminService;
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
    @javax.annotation.Resource
    IBallLoggerCalendarService loggerCalendarService;
    @javax.annotation.Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;
    @javax.annotation.Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @javax.annotation.Resource
    IBallSafeChangeService safeChangeService;
    /**
     * Only its api switch is read here. When the switch is non-null, getPayUrlSafe first offers
     * the order to WowiSignUtil.testRecharge.
     */
    @javax.annotation.Resource
    private SomeConfig someConfig;

    /**
     * IPlayerPayServiceAllPay: a player's recharge order for the amount, stored with the pay page
     * requestPayUrl gets for it.
     */
    @Override
    public BaseResponse getAllPayPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The row is built before the gateway call but is passed to rechargeEditSuperName only
        // after a pay URL comes back. A blank URL returns error 103 and never reaches that call.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // intValue cuts the amount to whole units, so 150.75 is sent as "150", while the row built
        // above still gets the full money value.
        String payUrl = requestPayUrl(payType, PayRequestDtoCHA.builder().orderNo(orderId).orderAmount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map is stored on the row and returned to the player, so both carry the same
        // UrlAddress.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * IPlayerPayServiceAllPay, IPlayerPayServiceCHA and IPlayerPayServiceWOW: the same for a
     * safe-box recharge order.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the switch is set, a non-null result from testRecharge is returned as it is, and
        // the gateway is not called.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        String payUrl = requestPayUrl(payType, PayRequestDtoCHA.builder().orderNo(orderId).orderAmount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // The id is checked after the insert. If it is still null, the call fails with the same
        // 103 error as a missing URL.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayRequestDtoCHA payRequest) {
        // The payment row's ustdServer field serves as this gateway's order URL, and its
        // ustdCallback field is sent below as notify_url.
        String url = paymentManagement.getUstdServer();

        try {
            String time = TimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            //数据
            data.add("version", "1.0");
            data.add("mch_id", paymentManagement.getMerchantNo());
            data.add("notify_url", paymentManagement.getUstdCallback());
            data.add("mch_order_no", payRequest.getOrderNo());
            data.add("pay_type", paymentManagement.getPaymentCode());
            data.add("trade_amount", payRequest.getOrderAmount());
            data.add("order_date", time);
            // bank_code is added only when the row's privateKey field is filled. That field is
            // never used as a signing key here.
            if (!StringUtils.isBlank(paymentManagement.getPrivateKey())) {
                data.add("bank_code", paymentManagement.getPrivateKey());
            }
            data.add("goods_name", paymentManagement.getGoodsName());
            //生成签名
            String signStr = SignUtil.sortData(data.toSingleValueMap());
            String s = PasswordUtil.genMd5(signStr + "&key=" + paymentManagement.getPaymentKey()).toLowerCase();

            data.add("sign", s);
            data.add("sign_type", "MD5");

            apiLog.info("ALL_PAY_IDN:{},请求签名数据：{},请求:{}", payRequest, signStr, data);
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);

            apiLog.info("ALL_PAY_IDN请求支付响应:{}", response);

            PayCallBackDtoCHA payCallBackDto = JsonUtil.fromJson(response, PayCallBackDtoCHA.class);

            // Only respCode SUCCESS yields the payInfo URL. Any other code, or any exception from
            // the post or the parse, ends in an empty string, which the callers above turn into
            // error 103.
            if (!"SUCCESS".equals(payCallBackDto.getRespCode())) {
                return "";
            }
            return payCallBackDto.getPayInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every path answers SUCCESS, including rejected, unknown and failing notices, so the gateway
     * is always acknowledged. Only tradeResult "1" is acted on.
     */
    @Override
    public BaseResponse payCallBack(PayNoticeDtoCHA payNotice) {
        apiLog.info("ALL_PAY_IDN支付回调：{}", payNotice);

        try {
            if ("1".equals(payNotice.getTradeResult())) {
                // Order numbers with the SAKDZ prefix are looked up in the safe recharge log
                // instead of the recharge log.
                if (payNotice.getMchOrderNo().startsWith("SAKDZ")) {
                    return safeRecharge(payNotice);
                }
                BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMchOrderNo());
                if (payOrder == null) {
                    apiLog.info("ALL_PAY_IDN无法找到支付订单");
                    return BaseResponse.SUCCESS;
                }

                // The change type is 1 for orders of type 1 and 11 for any other type. If a
                // balance change of that type already exists for this order and player, the order
                // is treated as credited and the notice is dropped.
                BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                        payOrder.getType() == 1 ? 1 : 11,
                        payOrder.getOrderNo(), payOrder.getPlayerId());

                if (byOrderId != null) {
                    return BaseResponse.SUCCESS;
                }

                Long payId = payOrder.getPayId();
                BallPaymentManagement paymentManagement = paymentManagementService.findById(payId);
                // Only orders whose payment row has pay type 38 are settled by this handler. Any
                // other order is logged and ignored.
                if (paymentManagement.getPayType() != 38) {
                    apiLog.info("ALL_PAY_IDN订单支付与回调不匹配{}", payOrder);
                    return BaseResponse.SUCCESS;
                }

                // This runs before the status check, so a notice for an order that is already
                // finished still claims the repeat key.
                if (!noticeAccepted(payNotice, paymentManagement, payOrder.getOrderNo())) {
                    return BaseResponse.SUCCESS;
                }

                // Status 2, which this method sets below, or status 3 stops processing, so a row
                // is never settled twice.
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                    return BaseResponse.SUCCESS;
                }

                // The credited amount comes from the notice, not from the order. It is scaled by
                // PLAYER_MONEY_UNIT, and its long value becomes moneyReal.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                //更新充值订单
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2)
                        .moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                // The rest of the settlement is shared with PlayerPayServiceImplXD.onIndSuccess,
                // which receives editRes, the result of the status update above.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService,
                        loggerRechargeService, webSocketManager, apiLog);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return BaseResponse.SUCCESS;
    }

    /**
     * Safe-box counterpart of the deposit path. It makes the same order lookup, a duplicate check
     * for a type 1 safe change, the pay type 38 check and the noticeAccepted gate. Instead of
     * crediting here, it hands the notice's amount to editRe. Exceptions reach payCallBack's
     * catch.
     */
    private BaseResponse safeRecharge(PayNoticeDtoCHA payNotice) throws Exception {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getMchOrderNo());
        if (payOrder == null) {
            apiLog.info("ALL_PAY_IDN无法找到支付订单");
            return BaseResponse.SUCCESS;
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return BaseResponse.SUCCESS;
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 38) {
            apiLog.info("ALL_PAY_IDN订单支付与回调不匹配{}", payOrder);
            return BaseResponse.SUCCESS;
        }
        if (!noticeAccepted(payNotice, paymentManagement, payOrder.getOrderNo())) {
            return BaseResponse.SUCCESS;
        }
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return BaseResponse.SUCCESS;
        }
        // The notice's amount string is passed as it came, without the PLAYER_MONEY_UNIT scaling
        // the plain deposit path applies.
        payOrder.setMoneyParam(payNotice.getAmount());
        loggerSafeRechargeService.editRe(payOrder);
        return BaseResponse.SUCCESS;
    }

    /**
     * The checks every deposit notice passes, plain or safe-box: the signature with the row's key,
     * the row's white IP, and the order's repeat key (one notice in 5 seconds).
     */
    private boolean noticeAccepted(PayNoticeDtoCHA payNotice, BallPaymentManagement paymentManagement, String orderNo) {
        // Only these eight notice fields enter the signature, sorted by SignUtil.sortData and
        // closed with the payment row's key.
        Map<String, Object> data = new HashMap<>();
        data.put("tradeResult", payNotice.getTradeResult());
        data.put("mchId", payNotice.getMchId());
        data.put("mchOrderNo", payNotice.getMchOrderNo());
        data.put("oriAmount", payNotice.getOriAmount());
        data.put("amount", payNotice.getAmount());
        data.put("orderDate", payNotice.getOrderDate());
        data.put("orderNo", payNotice.getOrderNo());
        data.put("merRetMsg", payNotice.getMerRetMsg());

        String s1 = SignUtil.sortData(data);
        s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
        String s = PasswordUtil.genMd5(s1).toLowerCase();

        if (!s.equals(payNotice.getSign())) {
            apiLog.info("ALL_PAY_IDN支付回调:签名失败", payNotice);
            return false;
        }

        // The IP check applies only when whiteIp is filled and is not the text "null". It is a
        // substring test, so the notice's ext value has to appear somewhere in the whiteIp text.
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                && !"null".equals(paymentManagement.getWhiteIp())
                && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
            return false;
        }

        String key = "player_pay_callback:" + orderNo;
        long expireTime = redisUtil.getExpire(key);
        // A result of -1 or more means the key is already present, and the notice is refused. A
        // key with no expiry (-1) first gets a 3-second expiry so that it cannot block the order
        // forever.
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3);
            }
            return false;
        }

        // The increment claims the key for 5 seconds, and a count above 1 means another notice
        // arrived between the two calls. For example, if two notices race, the first gets 1 and
        // passes, and the second gets 2 and is refused.
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return false;
        }
        return true;
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The withdrawal's usdtMoney is divided by PLAYER_MONEY_UNIT. String.valueOf on the
            // resulting double gives decimal text such as "250.0" for transfer_amount.
            double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());

            String timestamp = TimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            //数据
            data.add("mch_id", ballPayBehalf.getMerchantNo());
            data.add("mch_transferId", withdrawal.getOrderNo());
            data.add("transfer_amount", String.valueOf(div));
            data.add("apply_date", timestamp);

            // A card with areaType -1 supplies its bank code from its city field. Any other card
            // needs a bank of the same name in the payout row's area, otherwise error e31 is
            // returned before the gateway is called.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                data.add("bank_code", bankCard.getCity());
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());

                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }

                // If several banks share the name, the first one's code is used.
                BallBank bank = banks.get(0);
                data.add("bank_code", bank.getBankCode());
            }

            data.add("receive_name", bankCard.getCardName());

            data.add("receive_account", bankCard.getCardNumber());

            data.add("back_url", ballPayBehalf.getLocalCallback());

            // Signed the same way as a deposit order: sorted fields plus "&key=" and the payout
            // row's key, before sign and sign_type are added.
            String s1 = SignUtil.sortData(data.toSingleValueMap());
            s1 = s1 + "&key=" + ballPayBehalf.getPaymentKey();

            String s = PasswordUtil.genMd5(s1).toLowerCase();

            data.add("sign", s);
            data.add("sign_type", "MD5");

            apiLog.info("ALL_PAY请求代付数据：{}", data);
            // behalfMap is filled in place with the request, the response and, on connection
            // failures, a timeout flag, so the caller must pass a mutable map.
            behalfMap.put("req", data.toSingleValueMap());

            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            behalfMap.put("res", response);

            apiLog.info("ALL_PAY请求代付响应:{}", response);

            PayBehalfCallBackDtoCHA payCallBackDto = JsonUtil.fromJson(response, PayBehalfCallBackDtoCHA.class);

            // On a refusal, only the gateway's error message is written as remarkFail, and the
            // withdrawal status is left as it was.
            if (!"SUCCESS".equals(payCallBackDto.getRespCode())) {
                //更新下失败原因
                BallLoggerWithdrawal editMessage = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .remarkFail(payCallBackDto.getErrorMsg())
                        .build();
                loggerWithdrawalService.edit(editMessage);
                return BaseResponse.failedWithMsg(payCallBackDto.getErrorMsg());
            }

            //提交成功,修改订单状态
            BallLoggerWithdrawal editOrder = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .status(5).behalfNo(payCallBackDto.getTradeNo())
                    .usdtMoney(withdrawal.getUsdtMoney())
                    .usdtRate(withdrawal.getUsdtRate())
                    .remarkFail("")
                    .behalfId(ballPayBehalf.getId())
                    .behalfTime(System.currentTimeMillis())
                    .build();
            // The row is set to status 5 and stores the gateway's tradeNo as behalfNo and this
            // payout row's id as behalfId. behalfCallBack later loads the payout row through
            // behalfId to check the notice.
            loggerWithdrawalService.edit(editOrder);

            return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));


        } catch (ResourceAccessException ex) {
            // Connection failures and socket timeouts set the timeout flag. Unlike other
            // exceptions, they leave remarkFail and the row unchanged.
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
            // The message is cut to 250 characters before it is stored as remarkFail.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;

            //更新下失败原因
            BallLoggerWithdrawal editMessage = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build();
            loggerWithdrawalService.edit(editMessage);
        }

        // This line is reached only after an exception. A null message shows up as "error[null]".
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * The checks run in this order: row found, not status 8, no type 12 change, payout row of pay
     * type 38, IP, signature, repeat key, and not already status 4. A notice that fails any check
     * is dropped without changing the row.
     */
    @Override
    public void behalfCallBack(PayBehalfNoticeDtoCHA payNotice) {

        apiLog.info("All_PAY_IDN代付回调:{}", payNotice);

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerTransferId());
        if (withdrawal == null) {
            apiLog.info("All_PAY_IDN代付回调订单未找到:{}", payNotice);
            return;
        }

        if (withdrawal.getStatus() == 8) {
            return;
        }

        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12,
                withdrawal.getOrderNo(), withdrawal.getPlayerId());

        if (byOrderId != null) {
            // A type 12 balance change for this order and player means the failed withdrawal was
            // already refunded, so the notice is ignored.
            apiLog.info("All_PAY_IDN代付回调，已失败退款:{}", payNotice);
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf.getPayType2() != 38) {
            apiLog.info("ALL_PAY_IDN代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                && !"null".equals(ballPayBehalf.getWhiteIp())
                && !ballPayBehalf.getWhiteIp().contains(payNotice.getExt())) {
            apiLog.info("All_PAY_IDN代付,请求IP限制:{}", payNotice.getExt());
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("tradeResult", payNotice.getTradeResult());
        data.put("merTransferId", payNotice.getMerTransferId());
        data.put("merNo", payNotice.getMerNo());
        data.put("tradeNo", payNotice.getTradeNo());
        data.put("transferAmount", payNotice.getTransferAmount());
        data.put("applyDate", payNotice.getApplyDate());
        data.put("respCode", payNotice.getRespCode());
        // version is signed as the constant "1.0" and is not taken from the notice.
        data.put("version", "1.0");

        String s1 = SignUtil.sortData(data);
        s1 = s1 + "&key=" + ballPayBehalf.getPaymentKey();
        String s = PasswordUtil.genMd5(s1).toLowerCase();

        if (!s.equals(payNotice.getSign())) {
            apiLog.info("ALL_PAY_IDN代付回调:签名失败", payNotice);
            return;
        }

        // This is the same key scheme as noticeAccepted, keyed here by the transfer id: a present
        // key refuses the notice, and otherwise the notice claims the key for 5 seconds.
        String key = "player_pay_callback:" + payNotice.getMerTransferId();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }

        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            apiLog.info("All_PAY_IDN代付回调频率限制:{}", payNotice);
            return;
        }

        // This check runs after the repeat key is claimed, so a repeated success notice still uses
        // up the key.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("ALL_PAY_IDN代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                .build();

        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        //	状态,1:成功,2:失败
        if ("1".equals(payNotice.getTradeResult())) {
            edit.setStatus(4);
        } else if ("2".equals(payNotice.getTradeResult())) {
            // A failed payout gets status 6 with the notice's respCode as remarkFail. No balance
            // change is made in this method.
            edit.setStatus(6);
            edit.setRemarkFail(payNotice.getRespCode());
        } else {
            apiLog.info("All_PAY_IDN代付回调:状态不明{}", payNotice);
            return;
        }

        //更新代付提交订单
        Boolean res = loggerWithdrawalService.edit(edit);

        // Player-side settlement runs only when the update succeeded and the new status is 4. It
        // receives the withdrawal as it was read before the update.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());

            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService,
                    ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }
}
