/*
 * Connects player deposits to the OVS payment channel (pay type 27). getPayUrlSafe builds a
 * safe-box recharge record, asks requestPayUrl for a hosted payment link and saves the record only
 * once a link comes back. payCallBack takes the provider's asynchronous notification, sends order
 * numbers starting with SASV to safeRecharge and otherwise verifies and settles a normal recharge
 * order. Both callback paths run the same checks in the same order: order lookup, an
 * already-credited check, channel match, MD5 signature, an optional IP whitelist, a Redis guard
 * against repeated delivery and a final status check. Both catch and print any exception and then
 * answer with a plain string.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.ovs.PayCallBackDtoOvs;
import com.evredor.ball.bean.dto.api.ind.ovs.PayParamBackDtoOvs;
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
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceOVS;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplOVS implements IPlayerPayServiceOVS {
    
    /**
     * Logger named API_LOG; it records outgoing request maps, raw provider responses and incoming
     * callbacks.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    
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
    IBallBankCardService bankCardService;

    @Autowired
    IBallPlayerReportService ballPlayerReportService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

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
    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired
    private IBallPayBehalfService payBehalfService;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
                                      BallPaymentManagement payType) {

        // The record is built from the player, amount, order id and channel but not saved yet, so
        // a failed link request leaves no row behind.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When an API switch value is configured, testRecharge may answer instead of the provider;
        // a non-null response is returned as is and the real request is skipped.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) return map;
        }
        // intValue() drops the fraction, so a money value of 150.75 is sent as "150".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        // requestPayUrl signals every kind of failure with an empty string, and each of them is
        // reported here as code 103 with the rechargeUrlError message.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
        }
        // The link is wrapped under the key UrlAddress, and the same map is both stored on the
        // record and returned to the client.
        Map map = new HashMap<>();
        map.put("UrlAddress",payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // A null id after the insert is taken to mean the row was not saved, which is reported
        // like a missing link.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // ustdServer is the endpoint the request is posted to; the other channel fields supply the
        // merchant number, notify and return URLs, order note and signing key.
        String url = paymentManagement.getUstdServer();
        try {

            String nowTime = TimeUtil.dateFormat(new Date(),"yyyy-MM-dd HH:mm:ss");
            Map<String,Object> payMap = new HashMap<>(); 
            payMap.put("mer_id",paymentManagement.getMerchantNo());
            payMap.put("mer_order_no",payParam.getOrderNo());
            payMap.put("date_time",nowTime);
            // The string amount from the caller is parsed back to a double and reformatted by
            // format2 before it is signed.
            payMap.put("amount",BigDecimalUtil.format2(Double.valueOf(payParam.getAmount())));
            payMap.put("notifyurl",paymentManagement.getUstdCallback());
            payMap.put("callbackurl",paymentManagement.getReturnUrl());
            payMap.put("mark",paymentManagement.getGoodsName());
            // Contact fields are not taken from the player: the email is a random lowercase name,
            // whose length comes from getRandomNum(4,6), plus a fixed domain, the phone is a fixed
            // value and the name is random, with its length from getRandomNum(8,12).
            payMap.put("email", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(4,6)).toLowerCase()+"@gmail.com");
            payMap.put("phone","9000000000");
            payMap.put("name",UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(8,12)));
            // sortData serialises every field built so far, then "&key=" and the channel's payment
            // key are appended and the MD5 is lowercased; sign is added afterwards, so it is not
            // part of the signed string.
            String signStr = SignUtil.sortData(payMap) +"&key="+paymentManagement.getPaymentKey();
            payMap.put("sign",PasswordUtil.genMd5(signStr).toLowerCase());
            apiLog.info("OVS请求支付数据：{}",payMap);
            String response = HttpUtil.doPost(url,null,JsonUtil.toJson(payMap));
            apiLog.info("OVS请求支付地址:{}",response);
            PayParamBackDtoOvs payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOvs.class);
            // Only code 0 counts as success; any other code yields the empty-string failure
            // result.
            if(payCallBackDto.getCode() !=0){
                return "";
            }
            Object data = payCallBackDto.getData();
            // The link is only read when data was parsed as a map with a non-blank pay_order_url
            // entry; anything else returns "".
            if(!(data instanceof Map)){
                return "";
            }
            Map<String,Object> result = (Map<String, Object>) data;
            Object link = result.get("pay_order_url");
            if (link == null || StringUtils.isBlank(link.toString())) {
                return "";
            }
            return link.toString();
        } catch (Exception e) {
            // Any exception from signing, the HTTP call or parsing is printed and falls through to
            // the empty-string failure result.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String payCallBack(PayCallBackDtoOvs payCallBackDto) {
        apiLog.info("OVS支付回调：{}",payCallBackDto);

        try {
            // Only status 1 is processed; any other status is acknowledged with OK and the order
            // is left unchanged.
            if(payCallBackDto.getStatus()!=1){
                return "OK";
            }
            // Safe-box orders are kept in a separate log table and take their own settlement path.
            if (payCallBackDto.getMer_order_no().startsWith("SASV")) {
               return safeRecharge(payCallBackDto);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMer_order_no());
            if (payOrder == null) {
                apiLog.info("OVS无法找到支付订单");
                return "OK";
            }
            
            // An existing balance change for this order means it was already credited; the change
            // type searched is 1 when the recharge type is 1 and 11 for any other type.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            
            

            // The channel is loaded from the order's payId and not from the callback, so the
            // signature is checked with the key of the channel the order was created on.
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            if(paymentManagement.getPayType()!=27){
                apiLog.info("OVS订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The check string is rebuilt from eight callback fields, without sign and extInfo,
            // and signed the same way as in requestPayUrl; on a mismatch the order is left
            // unchanged and the answer is success.
            Map<String, Object> data = new HashMap<>();
            data.put("mer_id",payCallBackDto.getMer_id());
            data.put("pay_order_no",payCallBackDto.getPay_order_no());
            data.put("mer_order_no",payCallBackDto.getMer_order_no());
            data.put("amount",payCallBackDto.getAmount());
            data.put("desc",payCallBackDto.getDesc());
            data.put("fee",payCallBackDto.getFee());
            data.put("pay_time",payCallBackDto.getPay_time());
            data.put("status",payCallBackDto.getStatus());
            String s = SignUtil.sortData(data);
            s += "&key="+ paymentManagement.getPaymentKey();
            s = PasswordUtil.genMd5(s).toLowerCase();
            if (!s.equals(payCallBackDto.getSign())) {
                apiLog.info("OVS支付回调:签名失败", payCallBackDto);
                return "success";
            }

            // A blank whitelist or the literal text "null" turns the check off; otherwise the
            // configured text must contain extInfo as a substring.
            if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }            
            // short-lived redis key so repeated callbacks for the same order are handled only once
            String key = "player_pay_callback:" + payCallBackDto.getMer_order_no();
            // An expiry of -1 or more is treated as the key already existing, so another delivery
            // is in progress or has just finished; a key reporting -1 is given a 3-second expiry
            // so it cannot block later callbacks for good.
            long o = redisUtil.getExpire(key);
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // incr followed by a 5-second expiry claims the order; if two callbacks pass the
            // expiry check together, only the one that reads 1 goes on.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }
            
            // Orders with status 2 or 3 are not settled again; 2 is the status written below on
            // success.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            
            // The callback's amount string is multiplied by PLAYER_MONEY_UNIT and then cut to a
            // whole number by longValue(), so moneyReal holds the scaled amount and not the
            // provider's decimal value.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            // The edit holds only the id, the new status and moneyReal, so no other column is
            // written.
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);
            
            // The shared helper receives the original order, the channel, the scaled amount, the
            // edit and whether the edit succeeded, together with the services it needs for
            // follow-up work.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "OK";
    }

    /**
     * Applies payCallBack's checks to safe-box orders, with two differences: the already-credited
     * check looks for a safe change of type 1, and settlement copies the callback's raw amount
     * string into moneyParam and passes the whole record to editRe, with no scaling or status set
     * here.
     */
    private String safeRecharge(PayCallBackDtoOvs payCallBackDto) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMer_order_no());
            if (payOrder == null) {
                apiLog.info("OVS无法找到支付订单");
                return "OK";
            }
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 27) {
                apiLog.info("OVS订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            Map<String, Object> data = new HashMap<>();
            data.put("mer_id", payCallBackDto.getMer_id());
            data.put("pay_order_no", payCallBackDto.getPay_order_no());
            data.put("mer_order_no", payCallBackDto.getMer_order_no());
            data.put("amount", payCallBackDto.getAmount());
            data.put("desc", payCallBackDto.getDesc());
            data.put("fee", payCallBackDto.getFee());
            data.put("pay_time", payCallBackDto.getPay_time());
            data.put("status", payCallBackDto.getStatus());
            String s = SignUtil.sortData(data);
            s += "&key=" + paymentManagement.getPaymentKey();
            s = PasswordUtil.genMd5(s).toLowerCase();
            if (!s.equals(payCallBackDto.getSign())) {
                apiLog.info("OVS支付回调:签名失败", payCallBackDto);
                return "success";
            }
            if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()))) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            // short-lived redis key so repeated callbacks for the same order are handled only once
            String key = "player_pay_callback:" + payCallBackDto.getMer_order_no();
            // Same duplicate-delivery guard and key prefix as payCallBack.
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
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            // The amount is stored exactly as the provider sent it; any conversion happens inside
            // editRe.
            payOrder.setMoneyParam(payCallBackDto.getAmount());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }
}
