/*
 * Connects the game's player deposits and withdrawals to one external payment channel, handling
 * KES amounts over the MPESA channel codes. Outbound calls (getPayUrl, getPayUrlSafe,
 * behalfRequest) build a parameter map, sign it with MD5 over merchantNo +
 * SignUtil.sortDataJson(map) + "MD5" + timestamp + key, post it as JSON and read the JSON reply.
 * Inbound callbacks (payCallBack, safeRecharge, behalfCallBack) all run the same chain of checks
 * in order: status filter, order lookup, already-booked check, channel type 95, signature
 * recomputation, optional IP whitelist and a short Redis lock per merchant order number. Only
 * after all of these pass do they update the stored order.
 */
package com.evredor.ball.service.pay.ken.now;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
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
import com.evredor.ball.service.admin.IBallWalletService;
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

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplNow implements IPlayerPayServiceNow {
    /**
     * Writes to the named "API_LOG" logger, so every request, response and callback of this
     * channel is logged apart from ordinary class logs.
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
    @Resource
    IBallWalletService ballWalletService;
    @Resource
    IBallBankCardService ballBankCardService ;
    /**
     * Asks the channel for a payment link and stores the recharge record with that link. On a
     * blank link it returns code 103 with the "rechargeUrlError" message.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The record is handed to rechargeEditSuperName only after a non-blank link comes back, so
        // a failed link request never reaches that call.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // Only the integer part of money is sent: a request for 150.75 goes out as amount "150".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map is both stored on the record and returned to the client, so the client
        // reads the link under the key "UrlAddress".
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser,build);
        return BaseResponse.successWithData(map);
    }

    /**
     * Does the same as getPayUrl for the separate safe-recharge ledger, but stores the record with
     * loggerSafeRechargeService.insert instead.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        
        // When any apiSwitch value is configured, WowiSignUtil.testRecharge may answer the request
        // itself. A non-null response is returned as-is and the channel is never called.
        if (someConfig.getApiSwitch() != null) {
	        BaseResponse map=	WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
	        if (map != null) {
	        	return map;
			}
		}
        
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // Success is judged by the record having an id after insert. If it has none, the caller
        // gets the same 103 failure as for a blank link.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }


    /**
     * Returns the payment link, or an empty string on every failure path, including exceptions.
     * Callers test the result with isBlank.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The channel endpoint comes from the payment configuration's ustdServer field.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new LinkedHashMap<>();
            long timestamp = TimeUtil.getNowTimeSec();
            // The amount string from the caller is parsed back into a double and reformatted by
            // BigDecimalUtil.format2 before it goes into the map.
            String mul = BigDecimalUtil.format2(Double.parseDouble(payParam.getAmount()));

            // Currency, channel code and the merchant order number are the only business fields
            // covered by the signature, together with the amount.
            payMap.put("currencyCode", "KES");
            payMap.put("channelCode", "MPESA_TPANSFER");
            payMap.put("merchantOrderNo", payParam.getOrderNo());
            payMap.put("amount", mul);
            // Sign string: merchantNo + sorted JSON + sign type + timestamp + key
            String s = paymentManagement.getMerchantNo() + SignUtil.sortDataJson(payMap) + "MD5" + timestamp + paymentManagement.getPaymentKey();

            String sign = PasswordUtil.genMd5(s);
            // merchantNo, timestamp, sign and signType are added after the signature is computed,
            // so they are not part of the signed JSON. They travel only as plain request fields,
            // and merchantNo and timestamp are also concatenated directly into the sign string.
            payMap.put("merchantNo", paymentManagement.getMerchantNo());
            payMap.put("timestamp", timestamp);
            payMap.put("sign", sign);
            payMap.put("signType", "MD5");
            apiLog.info("NOW请求支付数据：{},签名串:{}", payMap, sign);

            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("NOW请求支付地址:{}", response);
            Map payCallBackDto = JsonUtil.fromJson(response, Map.class);
            // Only a reply whose "code" equals 0 continues. Any other code gives "", and a missing
            // code throws, which is caught below and also gives "".
            if (!payCallBackDto.get("code").equals(0)) {
                return "";
            }
            Object data = payCallBackDto.get("data");
            if (data == null) {
                return "";
            }
            if (!(data instanceof Map)) {
                return "";
            }
            Map dataMap=(Map)data;
            // The link must sit under data.link as a non-blank value. A data field that is null or
            // not a JSON object yields "".
            Object payUrl = dataMap.get("link");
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
     * Handles the channel's deposit notification and credits the order once. Every early exit and
     * every exception returns a plain string ("OK", or "success" for a channel-type or signature
     * mismatch) instead of throwing.
     */
    @Override
    public String payCallBack(NowPayCallback payCallBackDto) {
        apiLog.info("NOW支付回调：{}:{}", payCallBackDto);
        try {
            // Any status other than 2 is acknowledged and ignored, so intermediate notifications
            // change nothing.
            if (payCallBackDto.getStatus() != 2) {
                return "OK";
            }
            // Order numbers starting with "SANOW" belong to the safe-recharge ledger and take a
            // separate path. Its exceptions fall into the catch below.
            if (payCallBackDto.getMerchantOrderNo().startsWith("SANOW")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderNo());
            if (payOrder == null) {
                apiLog.info("NOW无法找到支付订单");
                return "OK";
            }

            // If a balance change already exists for this order (type 1 when the order type is 1,
            // otherwise 11), the deposit was already booked and the callback is only acknowledged.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's stored payment configuration must be of pay type 95. This keeps a
            // notification from being verified with another channel's key.
            if (paymentManagement.getPayType().intValue() != 95) {
                apiLog.info("NOW订单支付与回调不匹配{}", payOrder);
                return "success";
            }


            // The signed field set is rebuilt from the callback. successTime and extraParam are
            // included only when non-blank, so blank values must also be left out on the sending
            // side for the signatures to match.
            Map<String, Object> payMap = new LinkedHashMap<>();
            payMap.put("channelCode", payCallBackDto.getChannelCode());
            payMap.put("merchantOrderNo", payCallBackDto.getMerchantOrderNo());
            payMap.put("orderNo", payCallBackDto.getOrderNo());
            payMap.put("amount", payCallBackDto.getAmount());
            payMap.put("payAmount", payCallBackDto.getPayAmount());
            payMap.put("fee", payCallBackDto.getFee());
            payMap.put("status", payCallBackDto.getStatus());
            if (!StringUtils.isBlank(payCallBackDto.getSuccessTime())) {
                payMap.put("successTime", payCallBackDto.getSuccessTime());
            }
            if (!StringUtils.isBlank(payCallBackDto.getExtraParam())) {
                payMap.put("extraParam", payCallBackDto.getExtraParam());
            }
            // The merchantNo and timestamp come from the callback itself, while the key comes from
            // the stored configuration. Without that key a matching sign cannot be produced.
            String s = payCallBackDto.getMerchantNo() + SignUtil.sortDataJson(payMap) + "MD5" + payCallBackDto.getTimestamp() + paymentManagement.getPaymentKey();

            String sign = PasswordUtil.genMd5(s);
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("NOW支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // A blank whitelist, or the literal text "null", means no IP restriction. Otherwise
            // the whitelist string must contain the callback's extInfo value.
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())) {

            } else if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }

            // Short-lived redis key guards against concurrent duplicate callbacks
            String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderNo();
            // Any result of -1 or higher returns early. A result of exactly -1 first gets a
            // 3-second expiry so the key cannot stay forever.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // Only the caller whose increment returns 1 goes on. The 5-second expiry releases the
            // key for later retries, after the order status check below has taken over.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }

            // Orders already in status 2 or 3 are not touched again. This guards against repeats
            // that arrive after the Redis key has expired.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The credited amount comes from payAmount (not amount), scaled by PLAYER_MONEY_UNIT
            // and truncated to a long for moneyReal.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getPayAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The shared success handler gets the edit result, so it can act on whether the
            // status-2 update was saved.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }
    
    /**
     * Safe-recharge counterpart of the deposit callback. It repeats the same check sequence
     * against the safe ledger, and any exception it throws is caught by payCallBack.
     */
    private String safeRecharge(NowPayCallback payCallBackDto) throws Exception {
    
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderNo());
        if (payOrder == null) {
            apiLog.info("NOW无法找到支付订单");
            return "OK";
        }
    
        // The already-booked check here uses safe-change type 1 for every safe order.
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }
    
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType().intValue() != 95) {
            apiLog.info("NOW订单支付与回调不匹配{}", payOrder);
            return "success";
        }
    
    
        Map<String, Object> payMap = new LinkedHashMap<>();
        payMap.put("channelCode", payCallBackDto.getChannelCode());
        payMap.put("merchantOrderNo", payCallBackDto.getMerchantOrderNo());
        payMap.put("orderNo", payCallBackDto.getOrderNo());
        payMap.put("amount", payCallBackDto.getAmount());
        payMap.put("payAmount", payCallBackDto.getPayAmount());
        payMap.put("fee", payCallBackDto.getFee());
        payMap.put("status", payCallBackDto.getStatus());
        if (!StringUtils.isBlank(payCallBackDto.getSuccessTime())) {
            payMap.put("successTime", payCallBackDto.getSuccessTime());
        }
        if (!StringUtils.isBlank(payCallBackDto.getExtraParam())) {
            payMap.put("extraParam", payCallBackDto.getExtraParam());
        }
        String s = payCallBackDto.getMerchantNo() + SignUtil.sortDataJson(payMap) + "MD5" + payCallBackDto.getTimestamp() + paymentManagement.getPaymentKey();
        
        String sign = PasswordUtil.genMd5(s);
        if (!sign.equals(payCallBackDto.getSign())) {
            apiLog.info("NOW支付回调:签名失败", payCallBackDto);
            return "success";
        }
    
        if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())) {
        
        } else if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
    
        // This uses the same key prefix as the other callbacks, so the lock covers one merchant
        // order number whichever flow it belongs to.
        String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "OK";
        }
    
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }
        // The raw payAmount string from the callback is placed on the order, and the rest of the
        // booking is left to editRe.
        payOrder.setMoneyParam(payCallBackDto.getPayAmount());
        
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }
	
    /**
     * Sends a withdrawal payout request and records the outcome on the withdrawal. behalfMap is an
     * output map that receives the raw reply under "res", and "timeout"=1 on connection failures.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String failMessage = null;
        String url = ballPayBehalf.getServerUrl();
        try {
            // The stored usdtMoney is divided by PLAYER_MONEY_UNIT and formatted to the amount
            // string sent to the channel.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT));
            
            long timestamp = TimeUtil.getNowTimeSec();
            Map<String, Object> payMap = new LinkedHashMap<>();
            // The bank code, channel, currency and remarks are fixed values. Only the card holder
            // name, card number, order number and amount vary per request.
            payMap.put("channelCode", "MPESA_PAYOUT");
            payMap.put("currencyCode", "KES");
            payMap.put("bankCode", "KE0001");
            payMap.put("accountName", bankCard.getCardName());
            payMap.put("accountNo", bankCard.getCardNumber());
            payMap.put("remarks", "remark");
            payMap.put("merchantOrderNo", withdrawal.getOrderNo());
            payMap.put("amount", div);
            // The signature is computed before merchantNo, timestamp, signType and sign are added,
            // the same as in requestPayUrl.
            String s = ballPayBehalf.getMerchantNo() + SignUtil.sortDataJson(payMap) + "MD5" + timestamp + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);

            payMap.put("merchantNo", ballPayBehalf.getMerchantNo());
            payMap.put("timestamp", timestamp);
            payMap.put("signType", "MD5");
            payMap.put("sign", sign);
            apiLog.info("NOW请求代付数据：{},签名:{}", payMap, sign);

            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("NOW请求代付:{}:{}", response, withdrawal.getOrderNo());
            behalfMap.put("res", response);
            Map payCallBackDto = JsonUtil.fromJson(response, Map.class);
            // A reply with code 0 moves the withdrawal to status 5, clears remarkFail and records
            // which payout configuration was used and when. behalfCallBack later relies on that
            // behalfId to find the key.
            if (payCallBackDto.get("code").equals(0)) {

                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).
                        status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("").behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }
            // For any other code, only the channel's msg is saved as the failure remark and the
            // withdrawal status is left unchanged.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
            				.remarkFail(String.valueOf(payCallBackDto.get("msg")))
            				.build());
            return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));

        } catch (
                ResourceAccessException ex) {
            // On connection or timeout failures the withdrawal record is not edited at all, and
            // only the "timeout" flag and message go back through behalfMap.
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
            // The message is cut to 250 characters before it is saved, so a 300-character
            // exception text is stored as its first 250.
            failMessage=failMessage != null && failMessage.length()>250?failMessage.substring(0, 250):failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
            				.remarkFail(
            						failMessage
            						)
            				.build());
        }
        
        // failMessage is null when an exception has no message, so the text returned may read
        // "error[null]".
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Applies the channel's payout notification to the withdrawal. It marks the withdrawal status
     * 4 and runs onWithdrawalSuccess for notice status 2, and marks it status 6 for any other
     * final status.
     */
    @Override
    public void behalfCallBack(NowPayCallback payNotice) {
        apiLog.info("NOW代付回调:{}:{}", payNotice);
        // Notices with status 0 or 1 are ignored, so only later statuses change the withdrawal.
        if (payNotice.getStatus() == 0 || payNotice.getStatus() == 1) {
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerchantOrderNo());
        if (withdrawal == null) {
            return;
        }
        // A withdrawal already in status 8 is left alone.
        if (withdrawal.getStatus() == 8) {
            return;
        }
        // A type-12 balance change for this order means the payout was already settled, so nothing
        // runs twice.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout configuration is found through the behalfId saved by behalfRequest and must
        // have payType2 95. A missing configuration stops here.
        if (ballPayBehalf == null || ballPayBehalf.getPayType2().intValue() != 95) {
            apiLog.info("NOW代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        // The IP whitelist is checked here before the signature, unlike the deposit callbacks,
        // using the same blank or "null" rule for no restriction.
        if (ballPayBehalf != null && !(StringUtils.isBlank(ballPayBehalf.getWhiteIp()) || "null".equals(ballPayBehalf.getWhiteIp()))) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("NOW代付请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        Map<String, Object> payMap = new LinkedHashMap<>();
        payMap.put("channelCode", payNotice.getChannelCode());
        payMap.put("merchantOrderNo", payNotice.getMerchantOrderNo());
        payMap.put("orderNo", payNotice.getOrderNo());
        payMap.put("amount", payNotice.getAmount());
        payMap.put("payAmount", payNotice.getPayAmount());
        payMap.put("fee", payNotice.getFee());
        payMap.put("status", payNotice.getStatus());
        // The payout notice signs reversal and, when present, msg as well. The field set therefore
        // differs from the deposit callback's.
        payMap.put("reversal", payNotice.getReversal());
        if (!StringUtils.isBlank(payNotice.getMsg())) {
            payMap.put("msg", payNotice.getMsg());
        }
        if (!StringUtils.isBlank(payNotice.getSuccessTime())) {
            payMap.put("successTime", payNotice.getSuccessTime());
        }
        if (!StringUtils.isBlank(payNotice.getExtraParam())) {
            payMap.put("extraParam", payNotice.getExtraParam());
        }
        String s = payNotice.getMerchantNo() + SignUtil.sortDataJson(payMap) + "MD5" + payNotice.getTimestamp() + ballPayBehalf.getPaymentKey();

        String sign = PasswordUtil.genMd5(s);
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("NOW代付回调:签名失败", payNotice);
            return;
        }

        // This is the same Redis lock as in the deposit callbacks: only the first caller in the
        // window proceeds.
        String key = "player_pay_callback:" + payNotice.getMerchantOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 means this withdrawal was already finished by an earlier notice, so a repeat is
        // logged and dropped.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("NOW代付回调:重复回调");
            return;
        }


        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                .build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Notice status 2 maps to withdrawal status 4. Every other status that reaches this point
        // (neither 0 nor 1) maps to status 6.
        if (payNotice.getStatus() == 2) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getOrderNo());

        Boolean res = loggerWithdrawalService.edit(edit);
        // Success handling runs only if the edit was saved and the new status is 4. A failed save
        // therefore never triggers the player-side withdrawal bookkeeping.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());

            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService,
                    basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }

}
