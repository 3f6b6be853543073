/*
 * Creates deposit orders with an external payment gateway, handles its deposit notices, submits
 * payout requests and handles payout notices. getPayUrl and getPayUrlSafe build a recharge record,
 * get a checkout link through requestPayUrl and store the link on that record. payCallBack sends
 * notices whose order number has one of three prefixes to safeRecharge and handles all other
 * notices against the regular recharge log. Both deposit notice paths and behalfCallBack find the
 * order and skip it if a matching change record already exists. They then check the pay type, an
 * MD5 signature and the whitelist, and take a short Redis lock keyed on "player_pay_callback:"
 * plus the order number before they change any state.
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
import com.evredor.ball.service.pay.IPlayerPayServiceWakai;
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
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * Every collaborator is injected, and the class keeps no per-request fields; per-order
 * coordination lives only in Redis keys.
 */
@Service
public class PlayerPayServiceImplWakai implements IPlayerPayServiceWakai {

    /**
     * Requests, raw replies and notices for this gateway all go to the logger named API_LOG, not
     * to a class logger.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");


    @Resource
    IBallVipService vipService;

    @Autowired
    PlayerServiceImpl playerService;

    /**
     * Holds the per-order callback lock keys, which both deposit paths and the payout notice path
     * share.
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
    IBallLoggerSafeRechargeService loggerSafeRechargeService;


    @Resource
    IBallSafeChangeService safeChangeService;

    /**
     * A non-null apiSwitch sends requestPayUrl and getPayUrlSafe down a path that never contacts
     * the gateway.
     */
    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Builds the recharge record first and then asks the gateway for a checkout link. A blank link
     * returns code 103, and the record never reaches rechargeEditSuperName. On success the link is
     * wrapped in a map under UrlAddress, attached to the record and returned in that same map.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {

        BallLoggerRecharge recharge = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // Only the integer part of money is sent, because intValue truncates toward zero: 150.75
        // becomes the amount string 150.
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build(), country);

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        recharge.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, recharge);
        return BaseResponse.successWithData(map);
    }


    /**
     * Counterpart of getPayUrl for BallLoggerSafeRecharge: the record is saved through
     * loggerSafeRechargeService.insert, and success is judged by whether insert left an id on it.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {


        BallLoggerSafeRecharge recharge = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // build and recharge refer to the same object, so the pay URL set later lands on the
        // record built above.
        BallLoggerSafeRecharge build = recharge;

        // With apiSwitch set, WowiSignUtil.testRecharge may answer on its own. A null answer falls
        // through to the normal path, where requestPayUrl returns its fixed test URL.
        if (someConfig.getApiSwitch() != null){
            BaseResponse testRecharge = WowiSignUtil.testRecharge(recharge, loggerSafeRechargeService);
            if (testRecharge != null){
                return testRecharge;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build(), country);

        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);

        // A null id after insert counts as a failed save and is reported with the same 103 code as
        // a missing link.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }

    /**
     * Posts a signed trade.create request as JSON to the payment's ustdServer and returns the
     * gateway's order_data. A non-success status, blank data or any exception all yield an empty
     * string, which the callers test with isBlank.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam, int country) {

        if (someConfig.getApiSwitch() != null){
            return "http://testestsesetsetset.com";
        }

        String url = paymentManagement.getUstdServer();

        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", paymentManagement.getMerchantNo());
            payMap.put("order_no", payParam.getOrderNo());
            payMap.put("order_amount", payParam.getAmount());
            payMap.put("payname", "Payer");
            payMap.put("payemail", "payer@mail.example");
            // country selects the payphone and currency pair: 2 sends KES, 3 sends UZS, and any
            // other value, including 0 or 1, falls back to EGP.
            if (country == 2) {
                payMap.put("payphone", "254700000000");
                payMap.put("currency", "KES");
            } else if (country == 3) {
                payMap.put("payphone", "998123456789");
                payMap.put("currency", "UZS");
            } else {
                payMap.put("payphone", "01234567890");
                payMap.put("currency", "EGP");
            }

            payMap.put("paytypecode", paymentManagement.getPaymentCode());
            payMap.put("method", "trade.create");
            payMap.put("returnurl", paymentManagement.getUstdCallback());

            // The input to the hash is SignUtil.sortData over the other fields with the payment
            // key appended. The sign field is added only after hashing, so it is never part of its
            // own input.
            String signStr = SignUtil.sortData(payMap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            payMap.put("sign", sign);

            apiLog.info("WAKAI请求支付数据：{},签名:{}", payMap, sign);

            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("WAKAI请求支付地址:{}", response);
            // The raw reply is logged before parsing, so it is recorded even when parsing or
            // reading a field throws; such an exception lands in the catch and yields an empty
            // string.
            PayParamBackDtoWaka payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWaka.class);
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "";
            }
            String data = payCallBackDto.getOrder_data();
            if (!StringUtils.isBlank(data)) {
                return data;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a plain acknowledgement string to the gateway. Most exits return OK, a pay-type
     * mismatch or a bad signature returns success, and any exception is printed and also answered
     * with OK.
     */
    @Override
    public String payCallBack(PayCallBackDtoWaka payCallBackDto) {
        apiLog.info("WAKAI支付回调：{}", payCallBackDto);

        try {


            // Notices with any status other than success are acknowledged without touching the
            // order.
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "OK";
            }

            // 保险箱充值订单单独处理
            if (payCallBackDto.getOrder_no().startsWith("SAWA") || payCallBackDto.getOrder_no().startsWith("KENWK") || payCallBackDto.getOrder_no().startsWith("SAUZAI")) {
                // The prefixes SAWA, KENWK and SAUZAI route to loggerSafeRechargeService lookups,
                // and safeRecharge's reply is passed back unchanged.
                return safeRecharge(payCallBackDto);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrder_no());

            if (payOrder == null) {
                apiLog.info("WAKAI无法找到支付订单");
                return "OK";
            }

            // An existing balance change for this order means it was already credited. Recharge
            // type 1 is looked up as change type 1, and every other type as change type 11.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());

            if (byOrderId != null) {
                return "OK";
            }



            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // This handler accepts only payment configs of type 60, 79 or 83; any other type is
            // logged and answered with success.
            if (paymentManagement.getPayType() != 60 && paymentManagement.getPayType() != 79 && paymentManagement.getPayType() != 83){
                apiLog.info("WAKAI订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The notice signature covers these eight fields only, leaving out sign and extInfo,
            // and this field set differs from the one signed in requestPayUrl.
            Map<String, Object> data = new HashMap<>();
            data.put("mer_no", payCallBackDto.getMer_no());
            data.put("order_no", payCallBackDto.getOrder_no());
            data.put("paytypecode", payCallBackDto.getPaytypecode());
            data.put("order_amount", payCallBackDto.getOrder_amount());
            data.put("order_realityamount", payCallBackDto.getOrder_realityamount());
            data.put("status", payCallBackDto.getStatus());
            data.put("sys_no", payCallBackDto.getSys_no());
            data.put("fee", payCallBackDto.getFee());
            String signSource = SignUtil.sortData(data);
            signSource += paymentManagement.getPaymentKey();

            String sign = PasswordUtil.genMd5(signSource);
            // A mismatch between the computed hash and the notice's sign is logged, and the order
            // is left unchanged.
            if (!signMatches(sign, payCallBackDto.getSign())) {
                apiLog.info("WAKAI支付回调:签名失败", payCallBackDto);
                return "success";
            }


            // The whitelist applies only when it is non-blank and not the literal text null.
            // extInfo must then occur as a substring of it, so a whitelist "x1,x2" accepts "x2"
            // and also "x1,".
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            // A getExpire result of -1 or more is taken to mean the key already exists, so the
            // notice is dropped. A key with no expiry (-1) is given 3 seconds so that it cannot
            // hold the order indefinitely.
            String key = "player_pay_callback:" + payCallBackDto.getOrder_no();
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }

            // When the key is absent, incr creates it and only the caller that sees 1 goes on. Two
            // notices that both pass getExpire get 1 and 2, so only one continues, and the
            // 5-second expiry then frees the key.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return "OK";
            }


            // The status comes from the record loaded before the lock, so status 2 or 3 stops a
            // notice for an order already moved to either state.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The real amount is scaled into stored units and later truncated by longValue; with a
            // unit U, an order_realityamount of 200.5 gives 200.5·U before truncation.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getOrder_realityamount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());


            // The partial record carries only the id, status 2 and the scaled real amount. It and
            // the edit result are passed to PlayerPayServiceImplXD.onIndSuccess along with the
            // scaled amount.
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);

            PlayerPayServiceImplXD.onIndSuccess(payOrder,
                    paymentManagement,
                    mul,
                    edit,
                    editRes,
                    systemConfigService,
                    loggerRechargeService,
                    webSocketManager,
                    apiLog);

            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }



    /**
     * Fails when either side is null. Otherwise it compares UTF-8 bytes with
     * MessageDigest.isEqual, which does not stop at the first differing byte. Hex digests that
     * differ only in letter case do not match.
     */
    private static boolean signMatches(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the same lookup, pay-type, signature, whitelist, lock and status checks as payCallBack,
     * but against BallLoggerSafeRecharge and safe change type 1. payCallBack calls it only after
     * the success-status check, and its exceptions reach payCallBack's catch, which answers OK.
     */
    private String safeRecharge(PayCallBackDtoWaka payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {

        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrder_no());

        if (payOrder == null) {
            apiLog.info("WAKAI无法找到支付订单");
            return "OK";
        }

        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());

        if (byOrderId != null) {
            return "OK";
        }


        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 60 && paymentManagement.getPayType() != 79 && paymentManagement.getPayType() != 83){
            apiLog.info("WAKAI订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        Map<String, Object> data = new HashMap<>();
        data.put("mer_no", payCallBackDto.getMer_no());
        data.put("order_no", payCallBackDto.getOrder_no());
        data.put("paytypecode", payCallBackDto.getPaytypecode());
        data.put("order_amount", payCallBackDto.getOrder_amount());
        data.put("order_realityamount", payCallBackDto.getOrder_realityamount());
        data.put("status", payCallBackDto.getStatus());
        data.put("sys_no", payCallBackDto.getSys_no());
        data.put("fee", payCallBackDto.getFee());
        String signSource = SignUtil.sortData(data);
        signSource += paymentManagement.getPaymentKey();

        String sign = PasswordUtil.genMd5(signSource);
        if (!signMatches(sign, payCallBackDto.getSign())) {
            apiLog.info("WAKAI支付回调:签名失败", payCallBackDto);
            return "success";
        }


        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
        String key = "player_pay_callback:" + payCallBackDto.getOrder_no();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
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

        // moneyParam is the same object as payOrder. The gateway's real amount is stored on it as
        // text, and the record is passed to editRe without any separate amount argument.
        BallLoggerSafeRecharge moneyParam = payOrder;
        moneyParam.setMoneyParam(payCallBackDto.getOrder_realityamount());
        loggerSafeRechargeService.editRe(moneyParam);


        return "OK";
    }

    /**
     * Sends a signed fund.apply payout for the withdrawal and updates the withdrawal record from
     * the reply. The caller's behalfMap receives the request under req and the raw reply or error
     * text under res, including on failure.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap, int country) {
        String url = ballPayBehalf.getServerUrl();

        String failMessage = null;

        try {
            // usdtMoney is divided by PLAYER_MONEY_UNIT and formatted to two decimals; with a unit
            // U, a stored 1500·U is sent as 1500.00.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", ballPayBehalf.getMerchantNo());
            payMap.put("order_no", withdrawal.getOrderNo());
            payMap.put("method", "fund.apply");
            payMap.put("order_amount", div);
            // Cards with areaType -1 get acc_code cw, but for country 3 the later branch
            // overwrites it with bank.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                payMap.put("acc_code", "cw");
            }
            if (country == 2) {
                payMap.put("currency", "KES");
            } else if (country == 3) {
                payMap.put("acc_code", "bank");
                payMap.put("currency", "UZS");
            } else {
                payMap.put("currency", "EGP");
            }
            payMap.put("acc_name", bankCard.getCardName());
            payMap.put("acc_no", bankCard.getCardNumber());
            payMap.put("returnurl", ballPayBehalf.getLocalCallback());

            // Signed the same way as requestPayUrl, with the payout channel's key; sign is added
            // after hashing.
            String signStr = SignUtil.sortData(payMap) + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            payMap.put("sign", sign);

            apiLog.info("WAKAI请求代付数据：{},签名:{}", payMap, sign);

            behalfMap.put("req", payMap);

            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));

            behalfMap.put("res", response);

            apiLog.info("WAKAI请求代付:{}:{}", response, withdrawal.getOrderNo());

            BehalfParamBackDtoWaka payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoWaka.class);

            // A success reply moves the withdrawal to status 5 and records this payout channel and
            // the send time. behalfCallBack later finds the channel through behalfId.
            if ("success".equals(payCallBackDto.getStatus())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // Any other reply writes only remarkFail from status_mes, and the whole parsed
                // reply, turned into text, becomes the failure message.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getStatus_mes()))
                        .build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }

        } catch (ResourceAccessException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            // Any other exception stores its message, cut to the first 250 characters, as
            // remarkFail; a null message stays null.
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();

            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }

        // Reached only after a catch block, with failMessage holding the exception message; a null
        // message prints as error[null].
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoWaka payNotice) {
        apiLog.info("WAKAI代付回调:{}", payNotice);

        // 审核中 waiting 不处理
        if ("waiting".equals(payNotice.getResult())) {
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrder_no());

        if (withdrawal == null) {
            return;
        }

        // Withdrawals at status 8 are left alone, as are those that already have a balance change
        // of type 12.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());

        if (byOrderId != null) {
            return;
        }

        // behalfId is the channel id that behalfRequest stored on success; without a matching
        // channel, processing stops.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf == null) {
            return;
        }
        if (ballPayBehalf.getPayType2() != 60 && ballPayBehalf.getPayType2() != 79 && ballPayBehalf.getPayType2() != 83){
            apiLog.info("WAKAI代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("WAKAI代付,请求IP限制:{}", payNotice.getExtInfo());
            return;
        }


        // The payout signature uses currency and result where the deposit notice uses paytypecode
        // and status.
        Map<String, Object> data = new HashMap<>();
        data.put("mer_no", payNotice.getMer_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("order_realityamount", payNotice.getOrder_realityamount());
        data.put("currency", payNotice.getCurrency());
        data.put("result", payNotice.getResult());
        data.put("sys_no", payNotice.getSys_no());
        data.put("fee", payNotice.getFee());
        String signSource = SignUtil.sortData(data);
        signSource += ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(signSource);
        if (!signMatches(sign, payNotice.getSign())) {
            apiLog.info("WAKAI代付回调:签名失败", payNotice);
            return;
        }
        // As in the pay callbacks, the signature is checked here before the lock is taken. A
        // forged notice therefore never creates the key.
        String key = "player_pay_callback:" + payNotice.getOrder_no();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3L);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5L);
        if (incr > 1) {
            return;
        }


        // Status 4 on the record read before the lock means the payout was already marked done, so
        // the notice is only logged.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("WAKAI代付回调:重复回调");
            return;
        }


        // Only the id, operator sys, update time, status and behalfNo are set. A success result
        // gives status 4, and every other non-waiting result gives 6.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();

        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        if ("success".equals(payNotice.getResult())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }

        // behalfNo takes the notice's order_no, the same order number behalfRequest sent and the
        // lookup above matched.
        edit.setBehalfNo(payNotice.getOrder_no());

        Boolean res = loggerWithdrawalService.edit(edit);

        // Settlement runs only for status 4 and only if the edit reported success.
        // onWithdrawalSuccess gets a freshly loaded player and the current system config, and a
        // status 6 notice gets no further handling here.
        if (res && edit.getStatus() == 4) {

            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());

            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,
                    player,
                    ballPlayerService,
                    ballBalanceChangeService,
                    bankCardService,
                    basePlayerService,
                    ballPlayerReportService,
                    ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(),
                    loggerCalendarService,
                    ballWithdrawalRiskService);
        }

    }
}
