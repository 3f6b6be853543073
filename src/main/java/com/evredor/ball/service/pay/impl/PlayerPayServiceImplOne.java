/*
 * Connects player deposits and withdrawals to one payment gateway. Each request and callback body
 * travels as a single "data" field that OnepayUtil encrypts or decrypts with a configured private
 * key. requestPayUrl sends a deposit order in cents and returns the payment URL. behalfRequest
 * sends a payout and records the outcome on the withdrawal log. payCallBack and behalfCallBack
 * decrypt notifications and find the order by merchant number. They skip orders already settled or
 * already holding a balance change, and let only one caller at a time through a Redis key. They
 * then update the status and pass success to static helpers in other services.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBank;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne2;
import com.evredor.ball.bean.dto.api.pak.one.PayParamBackDtoOne;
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
import com.evredor.ball.service.pay.IPlayerPayServiceOne;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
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
public class PlayerPayServiceImplOne implements IPlayerPayServiceOne {
    /**
     * Request and response traffic for every gateway call goes to the shared "API_LOG" logger, not
     * a class-named logger.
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
     * 请求支付地址
     *
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();

        try {
            // The decimal amount string is converted to cents, so "150.5" becomes 15050.0. A
            // missing or non-numeric amount throws here and the catch below returns "".
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payParam.getAmount()), 100.00);
            // A raw commons-collections HashedMap is assigned to a typed Map, so the key and value
            // types are not checked at compile time.
            Map<String, String> postMap = new HashedMap() ;

            postMap.put("orderNo", payParam.getOrderNo());
            //渠道编码
            postMap.put("payCode", paymentManagement.getPaymentCode());

            // longValue drops any fraction left after the multiplication, so the gateway always
            // receives a whole number of cents.
            postMap.put("amount", mul.longValue()+"");

            postMap.put("notifyUrl", paymentManagement.getUstdCallback());
            postMap.put("styleType", "1");
            postMap.put("styleName", paymentManagement.getGoodsName());
            // The style fields are filled from the goods-name and public-key columns of the
            // payment configuration.
            postMap.put("styleLogo", paymentManagement.getPublicKey());


            String dataJson = JsonUtil.toJson(postMap);
            // Only the ciphertext of this JSON is sent, wrapped under the "data" key below. The
            // same private key is used later to decrypt callbacks.
            String encryptStr = OnepayUtil.encrypt(dataJson, paymentManagement.getPrivateKey());


            //请求第三方支付地址
            Map<String, Object> doMap = new HashMap<>();
            doMap.put("data", encryptStr);

            Map<String, String> header = new HashMap<>();
            header.put("Authorization",paymentManagement.getPaymentKey()); // 商户ID

            apiLog.info("ONE请求支付数据：{}", postMap);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(doMap));
            apiLog.info("ONE请求支付地址:{}", response);
            // If the response is not JSON matching PayParamBackDtoOne, parsing throws, and the
            // catch turns that into "".
            PayParamBackDtoOne payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOne.class);
            // A URL is returned only for code "200" with a non-blank paymentUrl. Every other
            // outcome gives "", so callers must treat an empty string as failure.
            if("200".equals(payCallBackDto.getCode())){
                String data = (String) payCallBackDto.getData().get("paymentUrl");
                if(!StringUtils.isBlank(data)){
                    return data;
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 支付回调
     */

    @Override
    public String payCallBack(PayCallBackDtoOne payCallBackDto) {
        // The gateway configuration is looked up by pay type 46, falling back to 71 when no row
        // exists.
        BallPaymentManagement paymentManagement = paymentManagementService.findByType(46);
        if (paymentManagement == null) {
            paymentManagement = paymentManagementService.findByType(71);
        }
        String decryptStr = OnepayUtil.decrypt(payCallBackDto.getData(), paymentManagement.getPrivateKey());
        PayCallBackDtoOne2 payCallBackDtoOne2=null;
        try {
            payCallBackDtoOne2= JsonUtil.fromJson(decryptStr, PayCallBackDtoOne2.class);
        } catch (IOException e) {
            // A payload that cannot be parsed is acknowledged with "SUCCESS", a different string
            // from the "OK" returned on other paths.
            return "SUCCESS";
        }
        apiLog.info("ONE支付回调：{}", payCallBackDtoOne2);
        try {
            // Only status "2" goes on to crediting. Any other status is acknowledged without
            // touching the order.
            if (!"2".equals(payCallBackDtoOne2.getStatus())) {
                return "OK";
            }

            // The gateway's merchantNo carries this system's recharge order number.
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDtoOne2.getMerchantNo());
            if(payOrder==null) {
                apiLog.info("ONE无法找到支付订单");
                return "OK";
            }

            //判断是否加上余额，避免重复
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11
                    , payOrder.getOrderNo(), payOrder.getPlayerId());
            // The balance-change type is 1 for recharge type 1 and 11 otherwise. If a change
            // already exists for this order and player, the deposit was already credited.
            if (byOrderId != null) {
                return "OK";
            }
            // The lock key uses the same prefix as payout callbacks, so a deposit and a payout
            // with the same merchant number share one lock.
            String key = "player_pay_callback:" + payCallBackDtoOne2.getMerchantNo();
            long o = redisUtil.getExpire(key);
            // A result of -1 or more is treated as the key already being held, so the call stops.
            // A held key with no expiry (-1) gets a 3-second expiry so it cannot block later
            // callbacks forever.
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            } else {
                //controller 重复请求redis 逻辑
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5L);
                if (incr > 1) {
                    return "OK";
                }
            }

            // The configuration row must itself carry pay type 46 or 71. Otherwise the call stops
            // with "success" and the order is left unchanged.
            if (paymentManagement.getPayType() != 46 && paymentManagement.getPayType() != 71) {
                apiLog.info("ONE订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            //校验的字符串是否在ip白名单里
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            // Status 2 is the success state set below. Orders already in status 2 or 3 are not
            // updated again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // The gateway amount is in cents, so it is divided by 100 and then scaled by
            // PLAYER_MONEY_UNIT. For example, "15050" gives 150.5 times that unit.
            Double money = BigDecimalUtil.mul(BigDecimalUtil.div(Double.parseDouble(payCallBackDtoOne2.getAmount()), 100), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(money.longValue())
                    .build();

            // The update touches only id, status and moneyReal. All other columns keep their
            // stored values.
            boolean editRes = loggerRechargeService.edit(edit);

            // Follow-up handling is delegated to PlayerPayServiceImplXD.onIndSuccess. It receives
            // the order, the amount, this edit object and whether the row update succeeded.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, money, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            // Any failure after parsing is still acknowledged with "OK".
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * 代付请求
     *
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
                                      BallBankCard bankCard, Map<String, Object> behalfMap, int country) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // usdtMoney in internal units is divided by PLAYER_MONEY_UNIT and then multiplied by
            // 100. For example, 2.5 times the unit becomes 250 cents.
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue()
                    ,BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()) * 100;

            Map<String, String> postMap = new HashMap<>();
            postMap.put("orderNo", withdrawal.getOrderNo());
            postMap.put("payCode", ballPayBehalf.getDocumentNo());
            postMap.put("amount", div.longValue()  + "");  //分
            postMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            // For country 0, a card with areaType -1 is treated as a wallet and matched on its
            // city name. A wallet city matching neither name adds no payee type. Any other card
            // goes through the bank lookup.
            if (country == 0) {
                if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                    // Jazzcash和EasyPaisa需要orderId、payeeType、payeeFirstInfo、payeeName
                    if (bankCard.getCity().equalsIgnoreCase("JAZZCASH")) {
                        postMap.put("payeeType", "2");
                        postMap.put("payeeFirstInfo", "Jazzcash");
                    } else if (bankCard.getCity().equalsIgnoreCase("Easypaisa")) {
                        postMap.put("payeeType", "0");
                        postMap.put("payeeSecondInfo", "Easypaisa");
                    }
                } else {
                    // 银行卡需要orderId、payeeType、payeeSecondInfo、payeeFirstInfo、payeeName
                    Long areaId = ballPayBehalf.getAreaId();
                    // The bank is resolved by the payout channel's area id and the card's bank
                    // name. If none is found, error 103 with message key "e31" is returned before
                    // any HTTP call, and the withdrawal row is not edited.
                    List<BallBank> bank = ballBankService.findByName(areaId, bankCard.getBankName());
                    if (bank == null || bank.isEmpty()) {
                        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                    }
                    // When several banks match, the first one in the list is used.
                    BallBank bankObj = bank.get(0);

                    postMap.put("payeeType", "1");
                    postMap.put("payeeSecondInfo", bankObj.getBankCname());
                }
            } else if (country == 1) {
                // For country 1, the payee type comes from the channel's document type and the
                // second info from the card's backEncoding. Other country values add neither
                // field.
                postMap.put("payeeType", ballPayBehalf.getDocumentType());
                postMap.put("payeeSecondInfo", bankCard.getBackEncoding());
            }

            // Payee name and card number are added on every branch that reaches this point.
            postMap.put("payeeName", bankCard.getCardName());
            postMap.put("payeeFirstInfo", bankCard.getCardNumber());

            String dataJson = JsonUtil.toJson(postMap);
            //密钥
            String encryptStr = OnepayUtil.encrypt(dataJson, ballPayBehalf.getPrivateKey());


            Map<Object, Object> doMap = new HashMap<>();
            doMap.put("data", encryptStr);
            apiLog.info("ONE请求代付数据：{}", postMap);
            // behalfMap is the caller's map and is filled as a side effect. It receives "req",
            // "res", and a "timeout" flag of 1 on network failures.
            behalfMap.put("req", postMap);
            Map<String, String> header = new HashMap<>();
            header.put("Authorization",ballPayBehalf.getPaymentKey()); // 商户ID


            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(doMap));
            behalfMap.put("res", response);
            apiLog.info("ONE请求代付:{}:{}", response, withdrawal.getOrderNo());


            PayParamBackDtoOne payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOne.class);
            // Code "200" moves the withdrawal to status 5, clears remarkFail and stamps the
            // channel id and time. Any other code stores the gateway message as the failure
            // remark.
            if ("200".equals(payCallBackDto.getCode())) {
                //平台通道
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // Concatenating with "" stores the text "null" when the gateway sends no message.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(payCallBackDto.getMessage()+"").build());
                return BaseResponse.failedWithMsg(payCallBackDto+"");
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
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // The message is cut to its first 250 characters before being stored. A 300-character
            // message keeps characters 0 to 249, and a null message stays null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // This line is reached only from the catch blocks. The response wraps the captured
        // message, which may be null.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * 代付回调
     */
    @Override
    public void behalfCallBack(PayCallBackDtoOne payNotice) {
        // The payout channel list is looked up by type 46, falling back to 71, and the first entry
        // supplies the key and whitelist.
        List<BallPayBehalf> ballPayBehalfs = payBehalfService.findByType(46);
        if (ballPayBehalfs == null || ballPayBehalfs.isEmpty()) {
            ballPayBehalfs = payBehalfService.findByType(71);
        }
        BallPayBehalf ballPayBehalf = ballPayBehalfs.get(0);


        String decryptStr = OnepayUtil.decrypt(payNotice.getData(), ballPayBehalf.getPrivateKey());
        PayCallBackDtoOne2 payCallBackDtoOne2=null;
        try {
            payCallBackDtoOne2= JsonUtil.fromJson(decryptStr, PayCallBackDtoOne2.class);
        } catch (IOException e) {
            //json解析失败则忽略
            return;
        }

        apiLog.info("ONE代付回调:{}",payCallBackDtoOne2);

        // Status "1" returns without any change. Other statuses continue, with "2" handled as
        // success and any other value as failure further down.
        if("1".equals(payCallBackDtoOne2.getStatus())){
            return;
        }


        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payCallBackDtoOne2.getMerchantNo());
        if (withdrawal == null) {
            return;
        }
        // A withdrawal already in status 8 is not processed by callbacks.
        if (withdrawal.getStatus() == 8) return;

        //判断是否加上余额，避免重复
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) return;

        // The channel's payType2 must be 46 or 71. Otherwise the callback is logged and dropped.
        if (ballPayBehalf.getPayType2() != 46 && ballPayBehalf.getPayType2() != 71) {
            apiLog.info("ONE代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        // The whitelist check has the same rules as the deposit callback: it applies when the list
        // is non-blank and not "null", and uses a substring match on extInfo.
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("ONE代付,请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        // The same Redis lock as in payCallBack applies here: a held key stops the call, and only
        // the first increment continues for 5 seconds.
        String key = "player_pay_callback:" + payCallBackDtoOne2.getMerchantNo();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3L);
            }
            return;
        } else {
            //controller 重复请求redis 逻辑
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return;
            }
        }

        // Status 4 is the success state set below, so a repeated success notification is ignored.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("ONE代付回调:重复回调");
            return;
        }

        // The update carries only id, operator "sys", update time, the new status and the
        // channel's order number.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        // Gateway status "2" maps to withdrawal status 4. Any other status that reached this point
        // maps to 6.
        if ("2".equals(payCallBackDtoOne2.getStatus())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payCallBackDtoOne2.getChannelNo());

        Boolean res = loggerWithdrawalService.edit(edit);
        // Success follow-up runs only when the row update returned true and the new status is 4.
        // It loads the player and passes the current system config to onWithdrawalSuccess. Status
        // 6 gets no further handling here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService,
                    bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig()
                    , loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
