/*
 * Connects the platform to one payment gateway for deposits and payouts. requestPayUrl signs an
 * order with MD5 over the sorted fields plus the merchant key, posts it as JSON and returns the
 * gateway URL; getPayUrlSafe uses it to create and store a safe-box recharge record. payCallBack
 * confirms deposits and sends orders prefixed SAKL to safeRecharge, while behalfRequest submits
 * withdrawals and behalfCallBack settles them. Every callback returns early unless the order
 * exists, has no prior change record, wins a short Redis lock keyed by order number, belongs to
 * pay type 47, passes the source check and is not yet final.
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
import com.evredor.ball.bean.dto.api.egy.kaola.PayCallBackDtoKaola;
import com.evredor.ball.bean.dto.api.egy.kaola.PayParamBackDtoKaola;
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
import com.evredor.ball.service.pay.IPlayerPayServiceKaola;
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
import java.text.ParseException;
import java.util.HashMap;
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
public class PlayerPayServiceImplKaola implements IPlayerPayServiceKaola {
    /**
     * Gateway traffic is written to the shared logger named API_LOG rather than to a logger for
     * this class.
     */
    private final Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Resource    IBallVipService vipService;
    @Autowired   PlayerServiceImpl playerService;
    @Autowired   RedisUtil redisUtil;
    @Autowired   BasePlayerService basePlayerService;
    @Autowired   IBallLoggerRechargeService loggerRechargeService;
    @Autowired             IBallSystemConfigService systemConfigService;
    @Autowired   IBallPaymentManagementService paymentManagementService;
    @Autowired   private WebSocketManager webSocketManager;
    @Autowired              private IBallBalanceChangeService ballBalanceChangeService;
    @Autowired                     private IBallBankService ballBankService;
    @Autowired    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired                  private IBallPayBehalfService payBehalfService;
    @Autowired  IBallPlayerService ballPlayerService;
    @Autowired                  IBallBankCardService bankCardService;
    @Autowired  IBallPlayerReportService ballPlayerReportService;
    @Autowired  IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Resource   private IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource IBallSafeChangeService safeChangeService;
    @Resource private SomeConfig someConfig;
    @Resource IBallLoggerCalendarService loggerCalendarService;
    @Resource private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Returns the gateway URL, or an empty string on any failure (error code, blank URL or
     * exception), so callers only need to test for blank.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz  payParam) {
        // The endpoint is read from the payment configuration's getUstdServer value.
        String url = paymentManagement.getUstdServer();
        try {
            //定义参数map
            Map<String, String> postMap = new HashedMap();
            postMap.put("app_key", paymentManagement.getMerchantNo());
            postMap.put("ord_id", payParam.getOrderNo());
            postMap.put("balance", payParam.getAmount());
            postMap.put("notify_url", paymentManagement.getUstdCallback()  );
            // The signature is the MD5 of the string SignUtil.sortDataValue builds from the four
            // fields, with the payment key appended. The sign entry is put only after hashing, so
            // it is never part of its own input.
            String s = SignUtil.sortDataValue(postMap);
            String s1 = PasswordUtil.genMd5(s + paymentManagement.getPaymentKey() );
            postMap.put("sign", s1);
            apiLog.info("KAOLA请求支付数据：{}", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("KAOLA请求支付地址:{}", response);
            PayParamBackDtoKaola payCallBackDto = JsonUtil.fromJson(response,PayParamBackDtoKaola.class);
            // Any non-zero err from the gateway counts as failure, even if a URL is present.
            if(payCallBackDto.getErr()!=0){
                return "";
            }
            String data = payCallBackDto.getUrl();
            if (!StringUtils.isBlank(data)) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the safe recharge record first, so the test hook and the stored row both use the same
     * order data.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
                                      BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the API switch is set, WowiSignUtil.testRecharge may answer the request by itself.
        // A null result falls through to the real gateway call.
        if(someConfig.getApiSwitch()!=null){
            BaseResponse map = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
            if(map!=null){
                return map;
            }
        }

        // The amount is truncated to whole units before sending: a money value of 99.9 becomes
        // "99".
        String payUrl = requestPayUrl(payType,PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue()) ).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The record is inserted only after a URL was obtained, so failed requests leave no safe
        // recharge row.
        loggerSafeRechargeService.insert(build);
        if(build.getId()!=null){
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.successWithData(map);
    }

    /**
     * Always answers "OK", except when the stored pay type does not match, which returns
     * "success". Exceptions are caught, so the gateway always gets a reply.
     */
    @Override
    public String payCallBack(PayCallBackDtoKaola payCallBackDto) {
        apiLog.info("KAOLA支付回调：{}", payCallBackDto);
        try {
            // Only status 1 is processed. Any other status is acknowledged without touching the
            // order.
            if(payCallBackDto.getStatus()!=1){
                return "OK";
            }
            // Orders whose number starts with SAKL belong to the safe-box flow and are settled
            // against the safe recharge table instead.
            if(payCallBackDto.getOrder().startsWith("SAKL")){
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder =  loggerRechargeService.findByOrderNo(payCallBackDto.getOrder());
            if(payOrder == null) {
                apiLog.info("KAOLA无法找到支付订单");
                return "OK";
            }
            // An existing balance change for this order means it was already credited. The change
            // type is 1 for recharge type 1 and 11 for every other type.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId( payOrder.getType()==1? 1 : 11,
                    payOrder.getOrderNo(),
                    payOrder.getPlayerId());
            if(byOrderId!=null) {
                return "OK";
            }
    
            // Redis lock against concurrent callbacks. Under Redis TTL semantics, a value of -1 or
            // more means the key already exists; a key with no expiry (-1) gets 3 seconds so it
            // cannot block the order forever. Otherwise incr plus a 5-second expiry lets only the
            // caller whose count reaches exactly 1 proceed.
            String key = "player_pay_callback:" + payCallBackDto.getOrder();
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return "OK";
            }
    
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order must have been created through pay type 47, the type this class handles.
            if (paymentManagement.getPayType() != 47) {
                apiLog.info("KAOLA订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // Only applies when a whitelist is configured and is not the literal text "null". It
            // is a substring match of getExtInfo against the stored whitelist text.
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())) {
                if(!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())){
                    return "OK";
                }
            }
			
			// Status 2 is the value this method writes on success, so 2 or 3 means the order is
			// already final.
			if(payOrder.getStatus()==2 || payOrder.getStatus() == 3){
				return "OK";
			}
            // The gateway amount string is parsed and multiplied by PLAYER_MONEY_UNIT, then
            // truncated to a long. For example, "50" becomes 50 × PLAYER_MONEY_UNIT.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result is passed along with the computed amount, so the follow-up crediting
            // in PlayerPayServiceImplXD knows whether the status update succeeded.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }
    /**
     * Mirrors the deposit guards but uses the safe recharge and safe change tables. Exceptions
     * propagate to payCallBack's catch.
     */
    private String safeRecharge(PayCallBackDtoKaola payCallBackDto) throws ParseException, IOException,
            ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder =  loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrder());
        if(payOrder == null) {
            apiLog.info("KAOLA无法找到支付订单");
            return "OK";
        }
        // Safe change type 1 marks a safe recharge that was already credited for this order and
        // player.
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if(byOrderId!=null) {
            return "OK";
        }

        String key = "player_pay_callback:" + payCallBackDto.getOrder();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3L);
            }
            return "OK";
        }
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5L);
        if (incr > 1) {
            return "OK";
        }

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 47) {
            apiLog.info("KAOLA订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        if(!StringUtils.isBlank(paymentManagement.getWhiteIp())
                && !"null".equals(paymentManagement.getWhiteIp())) {
            if(!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())){
                return "OK";
            }
        }
        if(payOrder.getStatus()==2 || payOrder.getStatus() == 3){
            return "OK";
        }
        // Stores the raw gateway amount string and leaves the settlement to editRe, instead of
        // computing the credited amount here.
        payOrder.setMoneyParam(payCallBackDto.getAmount());
        loggerSafeRechargeService.editRe(payOrder);
        return "OK";
    }
    /**
     * behalfMap is filled for the caller with the signed request ("req"), the raw response or
     * error text ("res") and, on timeouts, "timeout" set to 1.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard,
                                      Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The stored withdrawal amount is in player money units and is divided back by
            // PLAYER_MONEY_UNIT to get the amount sent to the gateway.
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            //定义参数map
            Map<String, String> postMap = new HashedMap();
            postMap.put("app_key", ballPayBehalf.getMerchantNo());
            postMap.put("ord_id", withdrawal.getOrderNo());
            postMap.put("balance", div.toString());
            postMap.put("notify_url", ballPayBehalf.getLocalCallback()  );
            postMap.put("card",bankCard.getCardNumber());
            postMap.put("name",bankCard.getCardName());
            // Signed the same way as deposits, but the card number and card holder name are also
            // part of the signed fields.
            String s = SignUtil.sortDataValue(postMap);
            String s1 = PasswordUtil.genMd5(s + ballPayBehalf.getPaymentKey() );
            postMap.put("sign", s1);
            apiLog.info("KAOLA请求代付数据：{}", postMap);
            behalfMap.put("req", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            behalfMap.put("res", response);
            apiLog.info("KAOLA请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoKaola payCallBackDto = JsonUtil.fromJson(response,PayParamBackDtoKaola.class);
            // When the gateway accepts, the withdrawal moves to status 5, records which payout
            // channel and time were used, and clears any earlier failure remark.
            if(payCallBackDto.getErr()==0){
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
            }
            // When the gateway rejects, only the failure remark is saved; the status is left
            // unchanged.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(String.valueOf(payCallBackDto.getErr_msg()))
                    .build());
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
            // Error text is cut to 250 characters before it is stored as the failure remark.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }
    @Override
    public void behalfCallBack(PayCallBackDtoKaola payNotice) {
        apiLog.info("KAOLA代付回调:{}", payNotice);
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrder());
        if (withdrawal == null) {
            return;
        }
        // A withdrawal in status 8 is ignored by this callback.
        if (withdrawal.getStatus() == 8) {

            return;
        }
        // Balance change type 12 for this order means the payout was already booked.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

        if (ballPayBehalf.getPayType2() != 47) {
            apiLog.info("KAOLA代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("KAOLA代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }
        // Same Redis lock as the deposit callback, keyed by the same prefix and order number.
        String key = "player_pay_callback:" + payNotice.getOrder();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 3L);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5L);
        if (incr > 1) {
            return;
        }
        //订单已成功  退出
        if (withdrawal.getStatus() == 4) {
            apiLog.info("KAOLA代付回调:重复回调");
            return;
        }
        // 4-成功,6-失败
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        if (payNotice.getStatus() == 1) {
            edit.setStatus(4);  // 4-成功,6-失败
        } else {
            edit.setStatus(6);
        }
        // The gateway's order field is saved as the payout reference.
        edit.setBehalfNo(payNotice.getOrder());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Follow-up work runs only when the row was actually updated and the result is success. A
        // failed payout (status 6) gets no further handling here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService,
                    ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(),
                    loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
