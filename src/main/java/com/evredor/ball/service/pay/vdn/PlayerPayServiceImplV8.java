/*
 * Creates deposit orders and payout requests for one payment gateway, and handles that gateway's
 * callbacks. Deposits (getPayUrl for the main balance, getPayUrlSafe for the safe) both call
 * requestPayUrl, which posts a JSON body with an HMAC checksum and returns the redirect URL.
 * payCallBack credits a finished deposit and sends orders whose number starts with SAVE to
 * safeRecharge. behalfRequest submits a withdrawal payout and behalfCallBack settles it. Every
 * callback passes the same gates in order: find the order, look for an existing change record,
 * check the pay type and signature, check the IP list, then take a short Redis lock keyed by the
 * order number.
 */
package com.evredor.ball.service.pay.vdn;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.vdn.v8.PayCallBackDtoV8;
import com.evredor.ball.bean.dto.api.vdn.v8.PayParamBackDtoV8;
import com.evredor.ball.bean.dto.api.vdn.v8.V8SignUtil;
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
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplV8 implements IPlayerPayServiceV8 {

    /**
     * All gateway traffic is logged to the named API_LOG logger rather than a class logger, so
     * request, response and callback lines share one log.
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
    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * The recharge log entry is built first but stored by rechargeEditSuperName only after a
     * non-blank URL comes back, so a failed gateway call leaves no stored entry from this method.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {

        // The money is truncated for the gateway amount (99.9 becomes "99"). A player with a blank
        // invitation code gets a random 10-character name for the user field on each call.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        //获取客户端充值的地址
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(StringUtils.isBlank(currentUser.getInvitationCode()) ? UUIDUtil.getRandomUsernameNoChar(10) : currentUser.getInvitationCode()).build());
        // requestPayUrl reports every failure as an empty string, so this blank check covers HTTP
        // errors, parse errors and a rejected request alike.
        if (StringUtils.isBlank(payUrl))
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));

        // The same map is stored on the log entry and returned to the client, so both hold the
        // UrlAddress key.
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        //充值成功
        return BaseResponse.successWithData(map);
    }

    /**
     * Returns the gateway's redirectUrl, or an empty string on any failure; it never throws,
     * because every exception is caught below.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The deposit endpoint comes from the ustdServer field of the payment configuration, and
        // the callback URL from its ustdCallback field.
        String url = paymentManagement.getUstdServer();
        try {
            //post请求支付
            Map<String, Object> payMap = new LinkedHashMap<>();
            payMap.put("gate", paymentManagement.getPaymentCode());
            payMap.put("amount", payParam.getAmount());
            payMap.put("user", payParam.getUsername());
            payMap.put("referId", payParam.getOrderNo());
            payMap.put("callbackUrl", paymentManagement.getUstdCallback());

            // The checksum covers this exact map, so any field added after this line would be sent
            // but not signed.
            String signStr = this.createsign(paymentManagement.getPrivateKey(), payMap);
            Map<String, String> header = new HashMap<>();
            // The gateway authenticates with two headers: the paymentKey as TransactionToken and
            // the Base64 HMAC as Checksum.
            header.put("TransactionToken", paymentManagement.getPaymentKey());
            header.put("Checksum", signStr);
            apiLog.info("V8请求支付数据：{},签名串:{}", payMap, signStr);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));

            apiLog.info("V8请求支付地址:{}", response);
            // If the response has no success value, getSuccess unboxing throws, and the catch
            // block turns that into an empty string.
            PayParamBackDtoV8 payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoV8.class);
            if(!payCallBackDto.getSuccess()) {
                return "";
            }
            Map<String,String> data = payCallBackDto.getData();

            // A successful response still counts as failure unless data holds a non-blank
            // redirectUrl.
            if(data == null || StringUtils.isBlank(data.get("redirectUrl")))
                return "";
            return data.get("redirectUrl");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Computes HMAC-SHA256 keyed by the private key over the JSON form of the map, then
     * Base64-encodes the raw 32 bytes.
     */
    private String createsign(String secretKey, Map<String, Object> payMap) {
        try {
            byte[] hmac = HmacUtils.hmacSha256(secretKey, JsonUtil.toJson(payMap));
            return Base64.getEncoder().encodeToString(hmac);
        } catch (JsonProcessingException e) {
            // If serialization fails, the empty checksum is still sent as a header; the request
            // goes out and the gateway decides.
            return "";
        }
    }

    /**
     * Same flow as getPayUrl, but it writes a safe recharge log, and that log is inserted directly
     * instead of going through rechargeEditSuperName.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When apiSwitch is set, testRecharge may answer the request itself; only a null result
        // falls through to the real gateway call.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) return map;
        }
        //获取客户端充值的地址
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(StringUtils.isBlank(currentUser.getInvitationCode()) ? UUIDUtil.getRandomUsernameNoChar(10) : currentUser.getInvitationCode()).build());
        // An empty URL returns before the insert, so no safe recharge log is written for a failed
        // gateway call.
        if (StringUtils.isBlank(payUrl))
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));

        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // Both branches return the same success response, so the client gets the URL whether or
        // not an id was assigned on insert.
        if (build.getId() != null) {
            //充值成功
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    /**
     * The return value is the reply body for the gateway. Only "OK" or "success" are ever
     * returned, including on failed checks and exceptions.
     */
    @Override
    public String payCallBack(PayCallBackDtoV8 payCallBackDto) {
        apiLog.info("V8支付回调：{}", payCallBackDto);
        try {
            // Any status other than "success" is acknowledged and ignored, so a non-success notice
            // never changes the order.
            if (!"success".equals(payCallBackDto.getStatus()))
                return "OK";

            String orderid = payCallBackDto.getOrderId();
            String amount = payCallBackDto.getAmount();
            // Orders whose number starts with SAVE belong to the safe and are settled by
            // safeRecharge; all others are main-balance recharges.
            if (orderid.startsWith("SAVE")) {
                return safeRecharge(payCallBackDto);
            } else {
                BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(orderid);
                if (payOrder == null) {
                    apiLog.info("V8无法找到支付订单");
                    return "OK";
                }

                //查询这笔订单有没有余额变动
                BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
                // An existing balance change for this order means it was already credited. The
                // lookup type is 1 for order type 1 and 11 for every other type.
                if (byOrderId != null)
                    return "OK";
                // This record supplies the pay type, the public key and the IP list used by the
                // checks below, so they use the settings of the channel the order was created on.
                BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

                // Orders created on a channel whose pay type is not 75 are acknowledged without
                // being processed.
                if (paymentManagement.getPayType().intValue() != 75) {
                    apiLog.info("V8订单支付与回调不匹配{}", payOrder);
                    return "success";
                }
                // The signature is checked against the channel's publicKey by V8SignUtil. A failed
                // check logs the event and returns "success" without changing anything.
                if (!V8SignUtil.checkSign(payCallBackDto, paymentManagement.getPublicKey())) {
                    apiLog.info("V8支付回调:签名失败", payCallBackDto);
                    return "success";
                }

                //判断此IP是否允许访问
                if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                    // The extInfo value from the callback is matched against whiteIp by substring.
                    // A blank whiteIp, or one holding the text "null", skips this check.
                    if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                        return "OK";
                    }
                }
                // The lock key is shared with safeRecharge and behalfCallBack, so a deposit and a
                // payout with the same order number would block each other.
                String key = "player_pay_callback:" + orderid;
                long o = redisUtil.getExpire(key);
                // Using Redis TTL meanings, -2 is a missing key and -1 is a key with no expiry. So
                // any value of -1 or more means another callback holds the lock; a key with no
                // expiry is given 3 seconds so it cannot block forever.
                if (o >= -1) {
                    if (o == -1) {
                        redisUtil.expire(key, 3);
                    }
                    return "OK";
                }
                // incr is atomic, so when two callbacks both pass the TTL check, only the one that
                // reads 1 continues. The 5-second expiry then frees the key for later retries.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if (incr > 1) {
                    return "OK";
                }

                // This status check runs only after the lock is taken, so a concurrent duplicate
                // cannot read the status before the first one writes it.
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3)
                    return "OK";

                // The callback amount is a decimal string scaled by PLAYER_MONEY_UNIT, then
                // truncated to a long for moneyReal. For example "150.5" becomes 150.5 ×
                // PLAYER_MONEY_UNIT, and any fraction left after scaling is dropped.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(amount), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                // Only id, status 2 and moneyReal are set, so the edit leaves the other stored
                // fields as they are.
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                // The rest of the settlement, such as crediting and notifications, is handed to
                // the shared helper, which receives the edit result and the scaled amount.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return "OK";
            }

        } catch (Exception e) {
            // Any exception, including a null channel or unparsable amount, is acknowledged with
            // "OK", so the gateway gets no error reply for a failed credit.
            e.printStackTrace();
            return "OK";

        }
    }

    /**
     * Mirrors the main-balance path, except that the duplicate check looks for safe change type 1
     * and settlement is left entirely to editRe.
     */
    private String safeRecharge(PayCallBackDtoV8 callBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(callBackDto.getOrderId());
        if (payOrder == null) {
            apiLog.info("V8无法找到支付订单");
            return "OK";
        }

        //查询这笔订单有没有余额变动
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        // A safe change already recorded for this order means it was settled before, so the
        // callback is acknowledged without further work.
        if (byOrderId != null)
            return "OK";

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

        // The pay-type and signature checks match payCallBack, using the channel stored on the
        // safe recharge order.
        if (paymentManagement.getPayType().intValue() != 75) {
            apiLog.info("VN订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        if (!V8SignUtil.checkSign(callBackDto, paymentManagement.getPublicKey())) {
            apiLog.info("VN支付回调:签名失败", callBackDto);
            return "success";
        }

        //判断此IP是否允许访问
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
            if (!paymentManagement.getWhiteIp().contains(callBackDto.getExtInfo())) {
                return "OK";
            }
        }
        // The lock uses the same key prefix and timings as the main-balance path.
        String key = "player_pay_callback:" + callBackDto.getOrderId();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "OK";
        }

        // Status 2 or 3 stops processing even after the lock is taken.
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3)
            return "OK";

        // The raw amount string is passed as moneyParam; any conversion to stored units is done by
        // editRe, not here.
        payOrder.setMoneyParam(callBackDto.getAmount());

        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }

    /**
     * Returns a success response once the gateway accepts the payout, and a failed response
     * otherwise. behalfMap is filled with req, res and, on timeout, timeout=1 so the caller can
     * record the exchange.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // usdtMoney is stored in player units and is divided by PLAYER_MONEY_UNIT to give the
            // decimal quantity string the gateway receives.
            String div = BigDecimalUtil.formatNumber(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
            Map<String, Object> payMap = new LinkedHashMap<>();

            Long areaId = ballPayBehalf.getAreaId();
            // The card's bank name is looked up within the payout channel's area. With no match
            // the request is refused with e31 before any HTTP call; with several matches the first
            // is used.
            List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
            if(banks == null || banks.isEmpty()){
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
            }
            BallBank bank = banks.get(0);
            payMap.put("bankCode", bank.getBankCode());
            payMap.put("accountNumber", bankCard.getCardNumber());
            payMap.put("accountName", bankCard.getCardName());
            payMap.put("referId", withdrawal.getOrderNo());
            // requestedBy receives the same order number as referId.
            payMap.put("requestedBy", withdrawal.getOrderNo());
            payMap.put("quantity", div);
            payMap.put("callbackUrl", ballPayBehalf.getLocalCallback());
            Map<String, String> header = new HashMap<>();
            header.put("TransactionToken", ballPayBehalf.getPaymentKey());
            // The payout checksum uses the same HMAC scheme as deposits, but keyed by the payout
            // channel's private key.
            String signStr = this.createsign(ballPayBehalf.getPrivateKey(), payMap);
            header.put("Checksum", signStr);

            apiLog.info("VN请求代付数据：{},签名:{}", payMap, "");
            // The request map is placed in behalfMap before sending, so the caller has it even if
            // the post throws.
            behalfMap.put("req", payMap);

            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("VN请求代付:{}:{}", response,withdrawal.getOrderNo());

            PayParamBackDtoV8 payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoV8.class);
            //提现中状态
            if (payCallBackDto.getSuccess()) {
                // Acceptance moves the withdrawal to status 5, clears remarkFail and records the
                // channel id and time. The final outcome comes later through behalfCallBack.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {

                // On rejection only remarkFail is updated, so the status stays as it was.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMessage())).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }

        } catch (ResourceAccessException ex) {
            // Timeouts set remarkFail on neither the withdrawal nor its status; only behalfMap and
            // the returned message carry the error.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();

        } catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            // Other failures save the message to remarkFail, cut to its first 250 characters, so a
            // 300-character message keeps characters 0 to 249.
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }

        // Reached only from the catch blocks; the message may read "error[null]" when the
        // exception has no message.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Settles a payout from the gateway notice. It returns nothing, and each failed check simply
     * ends processing.
     */
    @Override
    //代付
    public void behalfCallBack(PayCallBackDtoV8 payNotice) {

        apiLog.info("V8代付回调:{}", payNotice);

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderId());
        if (withdrawal == null) {
            return;
        }
        // Withdrawals in status 8 are never changed by a callback.
        if (withdrawal.getStatus().intValue() == 8) {
            return;
        }
        // A balance change of type 12 for this order means the payout was already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        // Uses the payout channel stored on the withdrawal by behalfRequest, not the channel named
        // in the notice.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

        if (ballPayBehalf.getPayType2().intValue() != 75) {
            apiLog.info("VN代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        //判断此IP是否允许访问
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            // Like the deposit path, this does a substring match of extInfo against whiteIp and
            // logs the rejected value.
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("VN代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }
        // The signature is checked after the IP check here, which is the reverse of the deposit
        // order; both must pass.
        if (!V8SignUtil.checkSign(payNotice, ballPayBehalf.getPublicKey())) {
            apiLog.info("VN代付回调:签名失败", payNotice);
            return;
        }

        // The same Redis lock as the deposit callbacks keeps concurrent notices for one payout
        // from both reaching the update.
        String key = "player_pay_callback:" + payNotice.getOrderId();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }

        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }
        // Status 4 is the success status set below, so a repeated success notice stops here after
        // taking the lock.
        if (withdrawal.getStatus().intValue() == 4){
            apiLog.info("VN代付回调:重复回调");
            return;
        }

        // The update sets only id, operator "sys", time, status and behalfNo, so other fields are
        // kept.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Only the exact status "done" maps to 4; every other status, including unknown ones, maps
        // to 6.
        if ("done".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // The gateway's own id for the payout is read from payload, and this throws if payload is
        // null.
        edit.setBehalfNo((String) payNotice.getPayload().get("id"));

        Boolean res = loggerWithdrawalService.edit(edit);
        if (res) {
            // Success handling runs only when the edit reports true and the new status is 4;
            // status 6 gets no further handling here.
            if (edit.getStatus().equals(4)) {
                //提现成功后的处理
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                // The player record and the current system configuration are loaded fresh and
                // passed with the services to the shared success handler.
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
            }
        }


    }


}
