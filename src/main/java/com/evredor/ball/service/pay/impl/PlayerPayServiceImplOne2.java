/*
 * Connects one external payment gateway to three flows: player deposits, safe-box deposits and
 * payouts to player bank cards or wallets. Outgoing requests put their fields in a JSON map,
 * encrypt it with OnepayUtil and the channel's private key, and wrap the result as a single "data"
 * field. They are posted with the channel's payment key as the Authorization header, and a reply
 * counts only when it carries code "200". Incoming callbacks are decrypted with the same key and
 * then pass a shared gate before any record is edited: order lookup, an existing-change check, a
 * short Redis lock keyed by merchant order number and an optional IP allow-list. Bookkeeping after
 * a successful deposit or payout is handed to static helpers in PlayerPayServiceImplXD and
 * BallPayBehalfServiceImpl.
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
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne2;
import com.evredor.ball.bean.dto.api.pak.one.PayParamBackDtoOne;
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
import com.evredor.ball.service.pay.IPlayerPayServiceOne2;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.utils.pay.onepay.OnepayUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplOne2 implements IPlayerPayServiceOne2 {
    /**
     * Uses a named logger instead of a per-class one, so every request, reply and callback of this
     * channel goes to the API_LOG stream.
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

    /**
     * Only apiSwitch is read here: when it is set, getPayUrlSafe first offers the order to
     * WowiSignUtil.testRecharge.
     */
    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;

    @Resource
    IBallSafeChangeService safeChangeService;

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(money.toString()).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map is stored on the record and returned to the client, so both see the URL
        // under the key UrlAddress.
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);

        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, String> postMap = new HashedMap();
            postMap.put("orderNo", payParam.getOrderNo());
            postMap.put("payCode", paymentManagement.getPaymentCode());
            //金额以分为单位
            Double amount = Double.valueOf(payParam.getAmount()) * 100;
            postMap.put("amount", String.valueOf(Math.round(amount)));
            postMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // styleType is always "1", and styleName and styleLogo are taken from the goodsName
            // and publicKey columns of the payment configuration.
            postMap.put("styleType", "1");
            postMap.put("styleName", paymentManagement.getGoodsName());
            postMap.put("styleLogo", paymentManagement.getPublicKey());
            String dataJson = JsonUtil.toJson(postMap);

            // Only the encrypted string leaves this method, inside {"data": ...}; the plain map
            // appears only in the log line below.
            String encryptStr = OnepayUtil.encrypt(dataJson, paymentManagement.getPrivateKey());

            Map<String,Object> doMap = new HashMap<>();
            doMap.put("data", encryptStr);

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", paymentManagement.getPaymentKey());

            apiLog.info("ONE2请求支付数据：{}", postMap);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(doMap));
            apiLog.info("ONE2请求支付地址:{}", response);
            PayParamBackDtoOne payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOne.class);
            // A reply without code "200" stops here, and any exception while parsing or reading
            // the data map is caught below and also yields an empty string.
            if (!"200".equals(payCallBackDto.getCode())) {
                return "";
            }
            String data = (String) payCallBackDto.getData().get("paymentUrl");
            if (!StringUtils.isBlank(data)) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // When apiSwitch is configured, a non-null response from testRecharge is returned as it is
        // and the gateway is never called; a null response falls through to the real request.
        if(someConfig.getApiSwitch() != null){
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if(map != null){
                return map;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(money.toString()).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);

        // A null id after insert is treated as a failed insert, and the client then gets the same
        // 103 error as for a missing URL, even though a URL was obtained.
        loggerSafeRechargeService.insert(build);
        if(build.getId() != null){
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    @Override
    public String payCallBack(PayCallBackDtoOne payCallBackDto, int type) {
        BallPaymentManagement paymentManagement = paymentManagementService.findByType(type);

        // The payment configuration looked up by type must exist, because its private key decrypts
        // the data field before anything else is read.
        String decryptStr = OnepayUtil.decrypt(payCallBackDto.getData(), paymentManagement.getPrivateKey());
        PayCallBackDtoOne2 payCallBackDtoOne2 = null;
        try {
            payCallBackDtoOne2 = JsonUtil.fromJson(decryptStr, PayCallBackDtoOne2.class);
        } catch (IOException e) {
            return "SUCCESS";
        }
        apiLog.info("ONE2支付回调：{}", payCallBackDtoOne2);
        try {
            //状态 2 为支付成功
            if (!"2".equals(payCallBackDtoOne2.getStatus())) {
                return "OK";
            }

            //SANPON 开头的是保险箱充值订单
            if(payCallBackDtoOne2.getMerchantNo().startsWith("SANPON")){
                return safeRecharge(payCallBackDtoOne2, payCallBackDto, paymentManagement);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDtoOne2.getMerchantNo());

            if (payOrder == null) {
                apiLog.info("ONE2无法找到支付订单");
                return "OK";
            }

            //已有账变记录则视为已处理
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                    payOrder.getType().intValue()==1 ? 1 : 11,
                    payOrder.getOrderNo(),
                    payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            //防止重复回调并发处理
            String key = "player_pay_callback:" + payCallBackDtoOne2.getMerchantNo();

            // The value is read as a TTL. Anything at or above -1 means the key already exists, so
            // another callback holds it. A key with no expiry (-1) is given 3 seconds, so it
            // cannot block this order forever. Values below -1 mean the key is absent and
            // processing continues.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1)
                    redisUtil.expire(key, 3);
                return "OK";
            }
            // incr closes the gap between the TTL check and taking the key: the first caller gets
            // 1 and goes on, while a racing caller gets 2 and leaves. The 5-second expiry releases
            // the key without an explicit delete.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }


            // The allow-list applies only when whiteIp is neither blank nor the literal text
            // "null"; the value compared against it is the notice's extInfo field.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!isWhiteIp(paymentManagement.getWhiteIp(), payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }

            // Status 2 and 3 are treated as final, so an order already in either state is
            // acknowledged without a second edit or credit.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // Gateway amounts are in cents: "1234" becomes 12.34, is then scaled by
            // PLAYER_MONEY_UNIT into the stored unit, and longValue truncates any fraction for
            // moneyReal.
            Double mul = BigDecimalUtil.mul(BigDecimalUtil.div(Double.parseDouble(payCallBackDtoOne2.getAmount()), 100), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();

            // The edit's result is not checked here; onIndSuccess receives both the edit and
            // editRes and decides the follow-up bookkeeping.
            boolean editRes = loggerRechargeService.edit(edit);

            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes,
                    systemConfigService, loggerRechargeService, webSocketManager, apiLog);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "OK";
    }

    private static boolean isWhiteIp(String whiteIp, String ip) {
        if (StringUtils.isBlank(ip)) {
            return false;
        }
        String target = ip.trim();
        for (String item : whiteIp.split("[^0-9A-Za-z.:%]+")) {
            if (item.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe-box counterpart of the deposit path, with the same status check, lock key, allow-list
     * and final-state guard. The duplicate check uses safe change type 1, and the credit itself is
     * left to loggerSafeRechargeService.editRe.
     */
    private String safeRecharge(PayCallBackDtoOne2 payCallBackDto, PayCallBackDtoOne payNotice, BallPaymentManagement paymentManagement){
        try {
            //状态 2 为支付成功
            if (!"2".equals(payCallBackDto.getStatus())) {
                return "OK";
            }

            BallLoggerSafeRecharge payOrder =
                    loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMerchantNo());
            if (payOrder == null) {
                apiLog.info("ONE2无法找到支付订单");
                return "OK";
            }

            //已有保险箱账变则视为已处理
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            //防止重复回调并发处理
            String key = "player_pay_callback:" + payCallBackDto.getMerchantNo();

            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1)
                    redisUtil.expire(key, 3);
                return "OK";
            }
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }

            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) &&
                    !"null".equals(paymentManagement.getWhiteIp())) {
                if (!isWhiteIp(paymentManagement.getWhiteIp(), payNotice.getExtInfo())) {
                    return "OK";
                }
            }

            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // Uses plain double division, unlike the deposit path: "1234" becomes 12.34 and is
            // stored as the string "12.34" in moneyParam on the loaded record, which is then
            // passed whole to editRe.
            Double mul = Double.parseDouble(payCallBackDto.getAmount()) /100;
            payOrder.setMoneyParam(mul.toString());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap, int country) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            //金额以分为单位
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()) * 100;

            Map<String, String> postMap = new HashMap<>();
            postMap.put("orderNo", withdrawal.getOrderNo());
            postMap.put("payCode", ballPayBehalf.getDocumentNo());
            postMap.put("amount", Math.round(div) + "");
            postMap.put("notifyUrl", ballPayBehalf.getLocalCallback());

            Long areaId = ballPayBehalf.getAreaId();

            // Every card needs a bank whose name matches in the channel's area, wallets included;
            // the first match is used. With no match the payout stops with message e31 before
            // anything is sent.
            List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
            if (banks == null || banks.isEmpty()) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
            }
            BallBank bank = banks.get(0);
            // Country 1 always pays to a bank account, and country 2 also supports the two wallets
            // below. Any other country sends the request with no payee fields.
            if (country == 1) {
                postMap.put("payeeType", "1");
                postMap.put("payeeName", bankCard.getCardName());
                postMap.put("payeeFirstInfo", bankCard.getCardNumber());
                postMap.put("payeeSecondInfo", bank.getBankCname());
            }else if (country == 2) {
                //areaType 为 -1 表示电子钱包
                if(bankCard.getAreaType() != null && bankCard.getAreaType() == -1){
                    // The wallet name is read from the card's city field and matched
                    // case-insensitively; any other wallet is refused without contacting the
                    // gateway.
                    switch(bankCard.getCity().toLowerCase()){
                        case "esewa":
                            postMap.put("payeeType", "0");
                            postMap.put("payeeSecondInfo", "eSewa");
                            break;
                        case "imepay":
                            postMap.put("payeeType", "2");
                            postMap.put("payeeSecondInfo", "IMEPay");
                            break;
                        default:
                            return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf");
                    }
                }else{
                    postMap.put("payeeType", "1");
                }
                postMap.put("payeeName", bankCard.getCardName());
                postMap.put("payeeFirstInfo", bankCard.getCardNumber());
                // putIfAbsent keeps the wallet name set above and fills in the bank's name only
                // for bank cards.
                postMap.putIfAbsent("payeeSecondInfo", bank.getBankCname());
            }

            String dataJson = JsonUtil.toJson(postMap);

            String encryptStr = OnepayUtil.encrypt(dataJson, ballPayBehalf.getPrivateKey());

            Map<String,Object> doMap = new HashMap<>();
            doMap.put("data", encryptStr);
            apiLog.info("ONE2请求代付数据：{}", postMap);
            // The request is stored before the post, so the caller still has it when the call
            // throws.
            behalfMap.put("req", postMap);

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", ballPayBehalf.getPaymentKey());

            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(doMap));
            behalfMap.put("res", response);
            apiLog.info("ONE2请求代付:{}:{}", response, withdrawal.getOrderNo());

            PayParamBackDtoOne payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOne.class);
            // Code "200" only means the gateway accepted the payout. The row moves to status 5
            // with the channel id and time and a cleared remarkFail, and behalfCallBack later sets
            // the final status.
            if ("200".equals(payCallBackDto.getCode())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }
            // On a rejection only remarkFail is written, and the status stays as it was.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(String.valueOf(payCallBackDto.getMessage())).build());
            return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
        } catch (ResourceAccessException ex) {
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
            // Other errors are cut to 250 characters before being written to remarkFail.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(failMessage).build());
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(PayCallBackDtoOne payNotice, int type) {
        // The first payout channel configured for the type is used, and its private key decrypts
        // the notice.
        BallPayBehalf ballPayBehalf = (BallPayBehalf) payBehalfService.findByType(type).get(0);

        String decryptStr = OnepayUtil.decrypt(payNotice.getData(), ballPayBehalf.getPrivateKey());
        PayCallBackDtoOne2 payCallBackDtoOne2 = null;
        try {
            payCallBackDtoOne2 = JsonUtil.fromJson(decryptStr, PayCallBackDtoOne2.class);
        } catch (IOException e) {
            return;
        }
        apiLog.info("ONE2代付回调:{}", payCallBackDtoOne2);

        //状态 1 为处理中，不做处理
        if ("1".equals(payCallBackDtoOne2.getStatus())) {
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payCallBackDtoOne2.getMerchantNo());
        if (withdrawal == null) {
            return;
        } else if (withdrawal.getStatus() == 8) {
            return;
        } else {
            //已有账变记录则视为已处理
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
            if (byOrderId != null) {
                return;
            }
        }

        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!isWhiteIp(ballPayBehalf.getWhiteIp(), payNotice.getExtInfo())) {
                apiLog.info("ONE2代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        //防止重复回调并发处理
        String key = "player_pay_callback:" + payCallBackDtoOne2.getMerchantNo();

        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1)
                redisUtil.expire(key, 3);
            return;
        }

        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 is the success state set below, so a row already in it is not settled twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("ONE2代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        // Settlements made here record "sys" as the operator.
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        //状态 2 为代付成功，其余为失败
        if ("2".equals(payCallBackDtoOne2.getStatus())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // channelNo is stored as behalfNo for both outcomes.
        edit.setBehalfNo(payCallBackDtoOne2.getChannelNo());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Balance and report bookkeeping runs only when the edit succeeded and the payout
        // succeeded; a failed payout (status 6) only changes the row.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService,
                    bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
