/*
 * Implements the AFAST gateway for player deposits, safe-box deposits and withdrawal payouts. Each
 * outgoing request builds a map of fields, signs it with an MD5 of the sorted data plus the
 * merchant key, and posts it as JSON. Each incoming callback repeats the same steps in a fixed
 * order: look up the order, skip it if a matching change record exists, check the pay type, check
 * the signature and IP whitelist, block repeats with a short-lived Redis key, then write the new
 * status. Deposit success then goes to PlayerPayServiceImplXD.onIndSuccess, and payout success
 * goes to BallPayBehalfServiceImpl.onWithdrawalSuccess.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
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
import com.evredor.ball.bean.dto.api.idn.waka.BehalfCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.BehalfParamBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayParamBackDtoWaka;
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
import com.evredor.ball.service.pay.IPlayerPayServiceAfast;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplAfast implements IPlayerPayServiceAfast {

    /**
     * Writes to the logger named "API_LOG", so every gateway request, response and callback lands
     * in that log rather than one named after this class.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBallVipService vipService;

    @Autowired
    PlayerServiceImpl playerService;

    /**
     * Holds the per-order "player_pay_callback:" keys that the three callback paths use to drop
     * repeat notifications arriving within a few seconds.
     */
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
     * Only getApiSwitch() is read: when it is non-null, getPayUrlSafe first offers the order to
     * WowiSignUtil.testRecharge.
     */
    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {
        // The recharge record is built before the gateway is asked, but it is only handed on to
        // rechargeEditSuperName when a URL comes back; on failure nothing is passed on.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // The amount is cut to a whole number with intValue, so 150.75 is sent as "150"; the
        // fractions are dropped, not rounded.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build(), country, currentUser.getPhone());
        // 请求支付地址
        if (StringUtils.isBlank(payUrl)) {
            // requestPayUrl folds every failure (bad status, empty order_data, exceptions) into a
            // blank string, so this one error covers all of them.
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The caller gets the link under the key "UrlAddress", and the same map is stored on the
        // record as its payUrl.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam, int country, String phone) {

        String url = paymentManagement.getUstdServer();
        try {

            // Field names here must match the ones the gateway signs on its side, because the sign
            // covers every entry put into this map before "sign" is added.
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", paymentManagement.getMerchantNo());
            payMap.put("order_no", payParam.getOrderNo());
            payMap.put("order_amount", payParam.getAmount());
            // The payer name, email and phone are fixed values; only country 2 replaces the phone
            // with the player's own.
            payMap.put("payname", "Guest");
            payMap.put("payemail", "payer@mail.example");
            payMap.put("payphone", "2001234567890");
            // Country 1 sends VND, 2 sends KES, and any other value, including 0, falls back to
            // EGP.
            if (country == 1) {
                payMap.put("currency", "VND");
            } else if (country == 2) {
                payMap.put("currency", "KES");
                // Removes the first "254" or "2540" found in the phone, e.g. "254712345678"
                // becomes "712345678". A null phone throws here and ends, through the catch, as an
                // empty string.
                payMap.put("payphone", phone.replaceFirst("254(0)?", ""));
            } else {
                payMap.put("currency", "EGP");
            }
            payMap.put("paytypecode", paymentManagement.getPaymentCode());
            payMap.put("method", "trade.create");
            payMap.put("returnurl", paymentManagement.getUstdCallback());
            // Only country 1 sends a bankcode, taken from the payment record's goodsName.
            if (country == 1) {
                payMap.put("bankcode", paymentManagement.getGoodsName());
            }

            // The sign is built after all fields are in the map and before "sign" is put, so the
            // sign never covers itself.
            String signStr = SignUtil.sortData(payMap) + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);

            payMap.put("sign", s);
            apiLog.info("AFAST请求支付数据：{},签名串:{}", payMap, signStr);
            // A timeout or HTTP error from doPost is caught below, logged to stderr, and returns
            // "" like any other failure.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("AFAST请求支付地址:{}", response);

            // A response with no status other than "success" yields ""; a null response body would
            // fail in fromJson or getStatus and also end as "".
            PayParamBackDtoWaka payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWaka.class);
            // 1. 判断成功失败，再
            if (!"success".equals(payCallBackDto.getStatus())) {
                // 失败
                return "";
            } else {
                // 2.返回正常再判断获取支付链接
                String data = payCallBackDto.getOrder_data();
                // order_data is used as the payment link as-is; a success status with a blank
                // order_data still counts as failure.
                if (!StringUtils.isBlank(data)) {
                    return data;
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same gateway call as getPayUrl, but the order is stored as a safe-box recharge through
     * loggerSafeRechargeService.insert.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {

        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // When the switch is set and testRecharge returns a response, the gateway is never
        // contacted and that response goes straight back.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build(), country, currentUser.getPhone());

        // 请求支付地址
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The insert runs only after a URL was obtained; either way of the id check the same
        // success map is returned.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    /**
     * 支付平台回调通知
     */
    @Override
    public String payCallBack(PayCallBackDtoWaka payCallBackDto) {
        // Every path answers with "OK" or "success", including failed checks and swallowed
        // exceptions, so the reply text alone does not show whether the deposit was credited.
        apiLog.info("AFAST支付回调：{}", payCallBackDto);

        try {
            // Any status other than "success" is acknowledged and ignored; no order state is
            // changed for a failed payment.
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "OK";
            }

            // Order numbers starting with SAFA, SAAF or KENFA are safe-box deposits and are routed
            // to safeRecharge, which reads a different order table.
            if (payCallBackDto.getOrder_no().startsWith("SAFA") || payCallBackDto.getOrder_no().startsWith("SAAF") || payCallBackDto.getOrder_no().startsWith("KENFA")) {
                return safeRecharge(payCallBackDto);
            }

            // 查找充值的充值订单
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrder_no());
            if (payOrder == null) {
                apiLog.info("AFAST无法找到支付订单");
                return "OK";
            }
            // 账变记录如果 状态成功并且存在(有查询索引)
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId((payOrder.getType() == 1) ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            // 支付信息
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // Only payment records with pay type 43, 74 or 78 are accepted, so an order placed
            // through another channel cannot be settled by this callback.
            if (paymentManagement.getPayType() != 43 && paymentManagement.getPayType() != 74 && paymentManagement.getPayType() != 78) {
                apiLog.info("AFAST订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // 签名校验
            Map<String, Object> data = new HashMap<>();
            // These seven fields are what the signature covers; the gateway's "sign" field itself
            // is left out of the map.
            data.put("mer_no", payCallBackDto.getMer_no());
            data.put("order_no", payCallBackDto.getOrder_no());
            data.put("paytypecode", payCallBackDto.getPaytypecode());
            data.put("order_amount", payCallBackDto.getOrder_amount());
            data.put("order_realityamount", payCallBackDto.getOrder_realityamount());
            data.put("status", payCallBackDto.getStatus());
            data.put("sys_no", payCallBackDto.getSys_no());

            String s1 = SignUtil.sortData(data);
            s1 += paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1);
            // The local sign is an MD5 of the sorted fields plus the stored paymentKey; the
            // comparison is case-sensitive, so a sign sent in another letter case fails.
            if (!signMatches(s, payCallBackDto.getSign())) {
                apiLog.info("AFAST支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // ip
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    //   ip不匹配
                    return "OK";
                }
            }

            // 防刷 - redis
            String key = "player_pay_callback:" + payCallBackDto.getOrder_no();
            // As with Redis TTL, a value of -1 or more means the key already exists, so another
            // callback for this order is, or was recently, being handled.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                // key存在未过期 不需要校验 直接 ok
                if (expire == -1) {
                    // -1 means the key has no expiry; a 3-second expiry is added so the key cannot
                    // block this order forever.
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }
            // incr followed by expire sets a 5-second window. If two callbacks both pass the check
            // above, only the one that gets incr == 1 goes on.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return "OK";
            }

            // Status 2 is what this method writes on success. Orders already at 2 or 3 are left
            // alone so a late repeat cannot overwrite them.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // 回调
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getOrder_realityamount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            // The status and real amount are written first; onIndSuccess receives editRes and the
            // built edit, so the rest of the crediting is left to it.
            boolean editRes = loggerRechargeService.edit(edit);
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            // Any exception, including a null paymentManagement or an unparsable amount, is only
            // printed, and the gateway still gets "OK".
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Repeats payCallBack's check order for safe-box orders, using change type 1 in the safe
     * change table; it differs only in the last step, which records the paid amount and passes the
     * order to editRe.
     */
    private String safeRecharge(PayCallBackDtoWaka payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrder_no());
        if (payOrder == null) {
            apiLog.info("AFAST无法找到支付订单");
            return "OK";
        }
        // 账变记录如果 状态成功并且存在(有查询索引)
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
        // 支付信息
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

        // The same pay-type gate as the main deposit callback: 43, 74 or 78 only.
        if (paymentManagement.getPayType() != 43 && paymentManagement.getPayType() != 74 && paymentManagement.getPayType() != 78) {
            apiLog.info("AFAST订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        // 签名校验
        Map<String, Object> data = new HashMap<>();
        data.put("mer_no", payCallBackDto.getMer_no());
        data.put("order_no", payCallBackDto.getOrder_no());
        data.put("paytypecode", payCallBackDto.getPaytypecode());
        data.put("order_amount", payCallBackDto.getOrder_amount());
        data.put("order_realityamount", payCallBackDto.getOrder_realityamount());
        data.put("status", payCallBackDto.getStatus());
        data.put("sys_no", payCallBackDto.getSys_no());

        String s1 = SignUtil.sortData(data);
        s1 += paymentManagement.getPaymentKey();
        String s = PasswordUtil.genMd5(s1);
        if (!signMatches(s, payCallBackDto.getSign())) {
            apiLog.info("AFAST支付回调:签名失败", payCallBackDto);
            return "success";
        }

        // ip
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
            if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                //   ip不匹配
                return "OK";
            }
        }

        // 防刷 - redis
        String key = "player_pay_callback:" + payCallBackDto.getOrder_no();
        long expire = redisUtil.getExpire(key);
        // Shares the "player_pay_callback:" key space with the main callback, so both paths are
        // debounced together for the same order number.
        if (expire >= -1) {
            // key存在未过期 不需要校验 直接 ok
            if (expire == -1) {
                redisUtil.expire(key, 3L);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5L);
        if (incr > 1) {
            return "OK";
        }

        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }
        // 回调

        payOrder.setMoneyParam(payCallBackDto.getOrder_realityamount());
        // The raw paid amount string goes on the order as moneyParam, and editRe is given the
        // whole looked-up order, not a partial edit.
        loggerSafeRechargeService.editRe(payOrder);

        return "OK";
    }

    /**
     * behalfMap is filled for the caller with "req" (the signed map), "res" (the response or error
     * text) and, on timeouts, "timeout" = 1.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap, int country) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // Stored usdtMoney is divided by PLAYER_MONEY_UNIT and formatted by format2 into the
            // amount string that is sent.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT));
            Map<String, Object> payMap = new HashMap<>();

            payMap.put("mer_no", ballPayBehalf.getMerchantNo());
            payMap.put("order_no", withdrawal.getOrderNo());
            payMap.put("method", "fund.apply");
            payMap.put("order_amount", div);
            // A card with areaType -1 gets a fixed account code and name. All other cards must
            // match a bank by name in the payout's area, or the request stops with error e31
            // before anything is sent.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                payMap.put("acc_code", "63902");
                payMap.put("acc_name", "MPESA");
            } else {
                // 银行区域
                Long areaId = ballPayBehalf.getAreaId();
                // 查询银行信息
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    // 银行信息未维护
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                // When several banks share the name, the first one returned is used.
                BallBank bank = banks.get(0);
                payMap.put("acc_code", bank.getBankCode());
            }
            // For countries 0 and 1 the card holder's name overwrites acc_name; country 2 keeps
            // the name set above, or none for a bank card. Any other country sends no currency.
            if (country == 0) {
                payMap.put("currency", "EGP");
                payMap.put("acc_name", bankCard.getCardName());
            } else if (country == 1) {
                payMap.put("currency", "VND");
                payMap.put("acc_name", bankCard.getCardName());
            } else if (country == 2) {
                payMap.put("currency", "KES");
            }
            payMap.put("acc_no", bankCard.getCardNumber());
            payMap.put("returnurl", ballPayBehalf.getLocalCallback());

            // Signed like the deposit request: sorted fields plus this payout channel's key, with
            // "sign" added last.
            String signStr = SignUtil.sortData(payMap) + ballPayBehalf.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr);
            payMap.put("sign", s);
            apiLog.info("AFAST请求代付数据：{},签名:{}", payMap, s);
            // The request is recorded before the call, so the caller sees it even when the post
            // throws.
            behalfMap.put("req", payMap);
            // 发起请求
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("AFAST请求代付:{}:{}", response, withdrawal.getOrderNo());

            BehalfParamBackDtoWaka payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoWaka.class);
            // A "success" reply only means the gateway accepted the payout; the final result
            // arrives later through behalfCallBack.
            if ("success".equals(payCallBackDto.getStatus())) {
                // 修改本地
                BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        // 修改正在审核中，存入汇率
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build();
                // Status 5 is written with the channel id and time. behalfCallBack later looks up
                // this channel again through behalfId.
                loggerWithdrawalService.edit(edit);
                // 代付成功
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // On refusal only remarkFail is changed, holding status_mes as text; a null
                // status_mes is stored as "null".
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getStatus_mes()))
                        .build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }

        } catch (ResourceAccessException ex) {
            // Timeouts leave the withdrawal record unchanged and flag "timeout" in behalfMap,
            // since the gateway may still have received the payout.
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
            // Other errors are cut to 250 characters before being stored, e.g. a 300-character
            // message keeps its first 250.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }
        // Reached only after an exception; failMessage may be null, giving "error[null]".
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoWaka payNotice) {
        // Nothing is returned to the gateway, so each failed check just logs or returns silently.
        apiLog.info("AFAST代付回调:{}", payNotice);
        // waiting
        if ("waiting".equals(payNotice.getResult())) {
            return;
        }
        // 修改代付状态
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrder_no());
        // 如果找不到订单，则不处理
        if (withdrawal == null) {
            return;
        }
        // Status 8 records are never changed by a callback.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        // An existing change record of type 12 for this order means the payout was already
        // applied.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        // 平台代付信息
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The channel must be pay type 43, 74 or 78. Here the IP check comes before the signature,
        // unlike the deposit paths.
        if (ballPayBehalf.getPayType2() != 43 && ballPayBehalf.getPayType2() != 74 && ballPayBehalf.getPayType2() != 78) {
            apiLog.info("AFAST代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                // ip不匹配
                apiLog.info("AFAST代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        // 签名校验
        Map<String, Object> data = new HashMap<>();
        // Payout callbacks sign a different field set from deposits, including currency, result,
        // ext_info and result_mes. ext_info is signed, while extInfo is what the IP check uses.
        data.put("mer_no", payNotice.getMer_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("order_realityamount", payNotice.getOrder_realityamount());
        data.put("currency", payNotice.getCurrency());
        data.put("result", payNotice.getResult());
        data.put("sys_no", payNotice.getSys_no());
        data.put("ext_info", payNotice.getExt_info());
        data.put("result_mes", payNotice.getResult_mes());

        String s1 = SignUtil.sortData(data);
        s1 += ballPayBehalf.getPaymentKey();
        String s = PasswordUtil.genMd5(s1);
        if (!signMatches(s, payNotice.getSign())) {
            apiLog.info("AFAST代付回调:签名失败", payNotice);
            return;
        }

        String key = "player_pay_callback:" + payNotice.getOrder_no();
        // Same Redis debounce as the deposit callbacks, using the same key prefix.
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            // key存在未过期 不需要校验 直接 ok
            if (expire == -1) {
                redisUtil.expire(key, 3L);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5L);
        if (incr > 1) {
            return;
        }

        // 如果订单已经成功，则不处理
        if (withdrawal.getStatus() == 4) {
            // Status 4 is the success value this method writes, so a record already at 4 is not
            // processed again.
            apiLog.info("AFAST代付回调:重复回调");
            return;
        }
        // 修改代付信息
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder()
                .id(withdrawal.getId())
                .build();
        // Every result other than "success" becomes status 6. The gateway's order number is stored
        // as behalfNo.
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        if ("success".equals(payNotice.getResult())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getOrder_no());
        // The balance and report updates run only when the edit succeeded and the new status is 4;
        // a failed payout changes no balances here.
        Boolean res = loggerWithdrawalService.edit(edit);
        //  对应修改会员账变与账户金额, 计算实际代付金额
        if (res && edit.getStatus() == 4) {
            //  修改玩家钱包提现加和
            //  账变
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }

    /**
     * Returns false when the gateway sent no sign. Otherwise both strings are compared as UTF-8
     * bytes with MessageDigest.isEqual, which needs exact, case-sensitive equality.
     */
    private static boolean signMatches(String expected, String actual) {
        if (actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }
}
