/*
 * Connects the platform to the LL payment gateway for deposit links, payouts and the gateway's
 * asynchronous notifications. getPayUrl and getPayUrlSafe both call requestPayUrl, which signs a
 * form post and pulls the redirect target out of the reply. payCallBack confirms deposits and
 * hands order numbers starting with SALL to safeRecharge. behalfRequest submits a withdrawal
 * payout and behalfCallBack settles it. The callbacks share the same guards: order lookup,
 * existing-change lookup, gateway type 80, a SHA-256 signature over the notification fields plus
 * the stored key, an optional whitelist, and a short Redis lock on "player_pay_callback:" plus the
 * order number.
 */
package com.evredor.ball.service.pay.ken;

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
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ken.PayCallBackDtoLL;
import com.evredor.ball.bean.dto.api.ken.PayParamBackDtoLL;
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
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplLL implements IPlayerPayServiceLL {

    /**
     * All gateway requests, replies and callback outcomes go to the shared API_LOG logger, not to
     * a per-class logger.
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
   /**
    * Performs every outbound form-encoded POST to the gateway in this class.
    */
   @Autowired
	RestHttpsUtil restHttpsUtil;

    /**
     * Builds the recharge record up front but hands it to rechargeEditSuperName only once the
     * gateway has returned a non-blank link, so a failed request never reaches that call.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        // Only the whole-unit part of the amount is sent: intValue drops the fraction, so 150.75
        // goes out as "150".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl returns an empty string for every kind of failure, so this single blank
        // check covers bad codes, missing targets and exceptions.
        if(StringUtils.isBlank(payUrl)){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        //接口成功 产生充值表记录
        //封装充值链接 后台
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        // The same map is stored on the record and returned to the client, so both carry the
        // UrlAddress entry.
        build.setPayUrl(map);
        //排除已存在的超级名下
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // When the API switch is set, testRecharge may answer in place of the gateway; a null
        // result falls through to the real request below.
        if (someConfig.getApiSwitch() != null) {
            //测试接口
            BaseResponse map = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());

        if(StringUtils.isBlank(payUrl)){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        //接口成功 产生充值表记录
        //封装充值链接 后台
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The insert is expected to fill in the id; a null id afterwards is reported with the same
        // error code as a failed link request.
        loggerSafeRechargeService.insert(build);
        if(build.getId()==null){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        return BaseResponse.successWithData(map);


    }


    /**
     * Signs and posts a deposit request to the configured server URL and returns the "target" URL
     * from the reply, or an empty string on any failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            // The submit time uses the local clock in yyyyMMddHHmmss form and is part of the
            // signed data.
            String ymd = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyyMMddHHmmss");

            payMap.add("orderNo", payParam.getOrderNo());
            payMap.add("partnerId", paymentManagement.getMerchantNo());
            payMap.add("notifyUrl", paymentManagement.getUstdCallback());
            payMap.add("returnUrl", paymentManagement.getReturnUrl());
            payMap.add("submitTime", ymd);
            payMap.add("amount", payParam.getAmount());
            payMap.add("nameSurname", "Maroveli");

            payMap.add("fundType", "KES");
            // The signature is computed before the "signature" field is added, so it covers only
            // the fields above. The payment key is appended to the sorted string rather than sent.
            String s = SignUtil.sortData(payMap.toSingleValueMap());
            s += paymentManagement.getPaymentKey();
            String sign = WowiSignUtil.getSHA256(s);
            payMap.add("signature", sign);

            apiLog.info("LL请求支付数据：{},签名:{}", payMap, sign);
            String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);

            apiLog.info("LL请求支付地址:{}", response);
            PayParamBackDtoLL payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoLL.class);
            // Any reply code other than "0001" counts as a failure. A reply that cannot be parsed
            // throws and ends in the catch below.
            if (!"0001".equals(payCallBackDto.getCode())) {
                return "";
            }
            Map<String, Object> dmap = payCallBackDto.getData();
            Object payUrl = dmap.get("target");
            if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            return payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Handles a deposit notification and always returns an acknowledgement string. Balance effects
     * happen only after all guards pass and the order status is changed to 2.
     */
    @Override
    public String payCallBack(PayCallBackDtoLL payCallBackDto) {
        apiLog.info("LL支付回调：{}", payCallBackDto);
        try {
            // Notifications with any status other than SUCCESS are acknowledged without touching
            // the order.
            if (!"SUCCESS".equals(payCallBackDto.getStatus())) {
                return "OK";
            }
            // Orders whose number starts with SALL belong to the safe-recharge table and take a
            // separate path.
            if (payCallBackDto.getOrderNo().startsWith("SALL")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
            if (payOrder == null) {
                apiLog.info("LL无法找到支付订单");
                return "OK";
            }

            // The change type depends on the order type: an order of type 1 looks for change type
            // 1, any other type looks for 11. An existing change means the deposit was already
            // credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                    payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId()
            );
            if (byOrderId != null) {
                return "OK";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Orders paid through a gateway other than type 80 are answered with "success" rather
            // than "OK" and are not processed.
            if (paymentManagement.getPayType() != 80) {
                apiLog.info("LL订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // Only these eight notification fields are signed. The signature itself and extInfo
            // are excluded, and sortData sets the order.
            Map<String, Object> data = new HashMap<>();
            data.put("orderNo", payCallBackDto.getOrderNo());
            data.put("partnerId", payCallBackDto.getPartnerId());
            data.put("context", payCallBackDto.getContext());
            data.put("notifyTime", payCallBackDto.getNotifyTime());
            data.put("status", payCallBackDto.getStatus());
            data.put("amount", payCallBackDto.getAmount());
            data.put("orderType", payCallBackDto.getOrderType());
            data.put("endTime", payCallBackDto.getEndTime());

            String s = SignUtil.sortData(data);
            s += paymentManagement.getPaymentKey();

            String sign = WowiSignUtil.getSHA256(s);

            if (!sign.equals(payCallBackDto.getSignature())) {
                apiLog.info("LL支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // The whitelist is skipped when blank or the literal "null". Otherwise extInfo must
            // occur as a substring of the stored whitelist text, or the callback is acknowledged
            // and dropped.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo()))
                return "OK";
            // The same key prefix is used for deposit and payout callbacks, so the lock is keyed
            // only by order number.
            String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
            long expire = redisUtil.getExpire(key);
            // An expiry of -1 or more means the key already exists, so another call is in
            // progress. A key left with no expiry (-1) is given 3 seconds so it cannot block
            // forever.
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // incr returns 1 only to the first caller; any concurrent caller gets 2 or more and
            // stops. The 5-second expiry lets the lock lapse on its own.
            Long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            // Orders in status 2 or 3 are left as they are; 2 is also the status this method
            // writes, so repeats stop here.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The gateway amount string is scaled by PLAYER_MONEY_UNIT and stored as a long. A
            // non-numeric amount throws and falls to the catch, which still answers "OK".
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId())
                    .status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);

            // The edit result is passed on, so onIndSuccess decides the follow-up work based on
            // whether the status update succeeded.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);

            return "OK";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }


    /**
     * Repeats payCallBack's guards for safe-recharge orders, checking change type 1 in the
     * safe-change table, then passes the reported amount to editRe. This method sets no status
     * itself.
     */
    private String safeRecharge(PayCallBackDtoLL payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
        if (payOrder == null) {
            apiLog.info("LL无法找到支付订单");
            return "OK";
        }

        // Unlike the deposit path, the change type here is always 1, whatever the order type.
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 80) {
            apiLog.info("LL订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        Map<String, Object> data = new HashMap<>();
        data.put("orderNo", payCallBackDto.getOrderNo());
        data.put("partnerId", payCallBackDto.getPartnerId());
        data.put("context", payCallBackDto.getContext());
        data.put("notifyTime", payCallBackDto.getNotifyTime());
        data.put("status", payCallBackDto.getStatus());
        data.put("amount", payCallBackDto.getAmount());
        data.put("orderType", payCallBackDto.getOrderType());
        data.put("endTime", payCallBackDto.getEndTime());

        String s = SignUtil.sortData(data);
        s += paymentManagement.getPaymentKey();

        String sign = WowiSignUtil.getSHA256(s);

        if (!sign.equals(payCallBackDto.getSignature())) {
            apiLog.info("LL支付回调:签名失败", payCallBackDto);
            return "success";
        }

        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo()))
            return "OK";
        String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return "OK";
        }
        Long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "OK";
        }
        // Orders already in status 2 or 3 are not passed to editRe again.
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "OK";
        }

        // The raw amount string from the gateway is stored unscaled; editRe works from it.
        payOrder.setMoneyParam(payCallBackDto.getAmount());
        loggerSafeRechargeService.editRe(payOrder);


        return "OK";
    }

    /**
     * Submits a payout for a withdrawal. It records the raw reply or the error in behalfMap and
     * moves the withdrawal to status 5 only when the gateway accepts it and will notify later.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage=null;
        try {
            // The stored usdtMoney is divided by PLAYER_MONEY_UNIT and formatted by format2 before
            // it is sent.
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT);
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            String ymd = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyyMMddHHmmss");

            payMap.add("orderNo", withdrawal.getOrderNo());
            payMap.add("partnerId", ballPayBehalf.getMerchantNo());
            payMap.add("notifyUrl", ballPayBehalf.getLocalCallback());
            payMap.add("submitTime", ymd);
            payMap.add("amount", BigDecimalUtil.format2(div));
            payMap.add("nameSurname", bankCard.getCardName());
            payMap.add("fundType", "KES");
            payMap.add("receiptAccountName", bankCard.getCardName());
            payMap.add("receiptAccountNo", bankCard.getCardNumber());
            payMap.add("receiptAccountType", "private");
            // The account type and bank id are fixed values, not taken from the bank card.
            payMap.add("bankId", "100100");

            String s = SignUtil.sortData(payMap.toSingleValueMap());
            s += ballPayBehalf.getPaymentKey();
            String sign = WowiSignUtil.getSHA256(s);
            payMap.add("signature", sign);

            apiLog.info("LL请求代付数据：{},签名:{}", payMap, sign);
            String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);

            apiLog.info("LL请求代付:{}:{}", response, withdrawal.getOrderNo());
            // behalfMap is an out-parameter for the caller: "res" holds the raw reply or exception
            // message, and "timeout" is set to 1 only on timeouts.
            behalfMap.put("res",response);
            PayParamBackDtoLL payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoLL.class);
            // Only code "0001" together with targetType WAIT_NOTIFY counts as accepted. The final
            // outcome then arrives through behalfCallBack.
            if ("0001".equals(payCallBackDto.getCode())) {
                Map<String, Object> data = payCallBackDto.getData();
                Object targetType = data.get("targetType");
                if ((targetType) != null ) {
                    if (("WAIT_NOTIFY").equals(targetType)){
                        loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5).usdtMoney(withdrawal.getUsdtMoney())
                                .usdtRate(withdrawal.getUsdtRate())
                                .remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis())
                                .build());
                        return BaseResponse.successWithData(MapUtil.newMap("sucmsg","e64"));
                    }
                }
            }

            // Any other reply stores the gateway message as remarkFail without changing the
            // status, and returns the whole reply object's text as the failure message.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(
                    String.valueOf(payCallBackDto.getMessage())
            ).build());
            return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
        }catch (ResourceAccessException e){
            behalfMap.put("timeout",1);
            behalfMap.put("res",e.getMessage());
            failMessage=e.getMessage();
        }catch (SocketTimeoutException e){
            behalfMap.put("timeout",1);
            behalfMap.put("res",e.getMessage());
            failMessage=e.getMessage();
        }catch (Exception e){
            e.printStackTrace();
            behalfMap.put("res",e.getMessage());
            failMessage=e.getMessage();
            // Longer messages are cut to 250 characters before being stored, so a 300-character
            // message keeps its first 250.
            failMessage = failMessage!=null&&failMessage.length()>250?failMessage.substring(0,250):failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(
                    failMessage
            ).build());
        }
        // Reached only from the catch blocks; failMessage may be null, giving "error[null]".
        return BaseResponse.failedWithMsg("error["+failMessage+"]");
    }

    /**
     * Settles a payout notification. It moves the withdrawal to status 4 or 6, and on status 4
     * runs the shared withdrawal-success bookkeeping.
     */
    @Override
    public void behalfCallBack(PayCallBackDtoLL payNotice) {
        apiLog.info("LL代付回调:{}",payNotice);
        // PROCESSING notifications are intermediate and ignored; every other status goes on to be
        // checked.
        if("PROCESSING".equals(payNotice.getStatus())){
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderNo());
        if (withdrawal==null){
            return;
        }
        // Withdrawals in status 8 are skipped, as are those that already have a change of type 12.
        if (withdrawal.getStatus()==8){
            return;
        }
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if(byOrderId!=null){
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout must have gone through a behalf channel whose payType2 is 80.
        if(ballPayBehalf==null||ballPayBehalf.getPayType2()!=80){
            apiLog.info("LL代付订单支付与回调不匹配{}",withdrawal);
            return;
        }
        if (ballPayBehalf != null) {
            // Here the whitelist is checked before the signature, the reverse of the deposit path.
            if (!StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
                if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                    apiLog.info("LL代付请求IP限制:{}", payNotice.getExtInfo());
                    return;
                }
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("orderNo", payNotice.getOrderNo());
        data.put("partnerId", payNotice.getPartnerId());
        data.put("context", payNotice.getContext());
        data.put("notifyTime", payNotice.getNotifyTime());
        data.put("status", payNotice.getStatus());
        data.put("amount", payNotice.getAmount());
        data.put("orderType", payNotice.getOrderType());
        data.put("endTime", payNotice.getEndTime());

        // The signature is built over the same eight fields as for deposits, but with the behalf
        // channel's key.
        String s = SignUtil.sortData(data);
        s += ballPayBehalf.getPaymentKey();

        String sign = WowiSignUtil.getSHA256(s);
        if (!sign.equals(payNotice.getSignature())) {
            apiLog.info("LL代付回调:签名失败", payNotice);
            return;
        }

        String key = "player_pay_callback:" + payNotice.getOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        Long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 is checked after taking the lock, so a late duplicate that passed the change
        // lookup still stops here.
        if(withdrawal.getStatus()==4){
            apiLog.info("LL代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // A status other than SUCCESS or FAIL leaves the status null. The edit still writes the
        // operator, the update time and behalfNo.
        if("SUCCESS".equals(payNotice.getStatus())){
            edit.setStatus(4);

        }else if("FAIL".equals(payNotice.getStatus())){
            edit.setStatus(6);

        }
        // behalfNo is set from the notification's orderNo, which is the same number sent as
        // orderNo in behalfRequest.
        edit.setBehalfNo(payNotice.getOrderNo());

        Boolean res = loggerWithdrawalService.edit(edit);
        // The success bookkeeping runs only when the edit succeeded and set status 4; FAIL updates
        // only the row.
        if(res&&edit.getStatus()!=null&&edit.getStatus()==4){
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
