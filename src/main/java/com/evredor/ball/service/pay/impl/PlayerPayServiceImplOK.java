/*
 * Handles the OK payment gateway for two kinds of order: ordinary recharges and safe-box recharges
 * whose order numbers start with "SAKO". getPayUrlSafe builds a safe-recharge record and gets a
 * URL through requestPayUrl. It stores the record only when a URL comes back. requestPayUrl posts
 * a form signed as a lower-case MD5 of the sorted fields plus "&key=" and the payment key.
 * payCallBack checks the gateway notice with that same signature, runs the channel, whitelist and
 * Redis-lock checks, and credits the order. Safe-box notices go to safeRecharge, which repeats
 * those checks against the safe-recharge and safe-change services. Every callback path answers
 * "success".
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.ok.OkPayCallBack;
import com.evredor.ball.bean.dto.api.ind.ok.OkPayResponse;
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
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceOK;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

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

@Service
public class PlayerPayServiceImplOK implements IPlayerPayServiceOK {
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    PlayerServiceImpl     playerService;
    @Autowired
    RedisUtil             redisUtil;
    @Autowired
    BasePlayerService     basePlayerService;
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
    private IApiService apiService;
    @Autowired
    private BallAdminService adminService;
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
    /**
     * Its apiSwitch decides whether getPayUrlSafe first tries WowiSignUtil.testRecharge.
     */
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

    @Autowired
    IBallBalanceChangeService ballBalanceChangeService;

    /**
     * Returns failure code 103 when no URL is obtained or the record cannot be stored, and
     * otherwise the URL wrapped in a map.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String playerPayGuid, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, playerPayGuid, payType);
        // When apiSwitch is set and testRecharge returns a response, that response is returned and
        // the gateway is never called.
        if(someConfig.getApiSwitch() != null){
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if(map != null) return map;
        }

        // OK充值
        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(playerPayGuid)
                .amount(String.valueOf(money.intValue())).username(currentUser.getUserId().toString()).build());
        // The amount was sent as money.intValue(), so 150.75 is requested as "150". A blank URL
        // stops here, before anything is inserted.
        if(StringUtils.isBlank(payUrl)){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map is stored on the record and returned to the client, so both show the URL
        // under "UrlAddress".
        Map jsonObject = new HashMap<>();
        jsonObject.put("UrlAddress",payUrl);
        build.setPayUrl(jsonObject);
        loggerSafeRechargeService.insert(build);
        // Success is judged by the id filled in by insert. A null id means the row was not stored,
        // and the client gets the same 103 error.
        if(build.getId() != null){
            return BaseResponse.successWithData(jsonObject);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }


    /**
     * Returns the gateway URL or an empty string; any exception is caught and also yields "".
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
        apiLog.info("OK请求支付订单：{}",payRequest);
        String url = paymentManagement.getUstdServer();
        try {
            TimeUtil.longToStringYmd(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
            // A multi-value map is used because the form post needs one. Each key holds one value
            // here, so toSingleValueMap gives the same fields for signing.
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("mchId", paymentManagement.getMerchantNo());
            data.add("currency", paymentManagement.getGoodsName());
            data.add("out_trade_no", payRequest.getOrderNo());
            data.add("pay_type", paymentManagement.getPaymentCode());
            data.add("money", Double.valueOf(payRequest.getAmount()));
            data.add("notify_url", paymentManagement.getUstdCallback());

            // The field string is signed before "sign" is added. The MD5 is lower-cased here,
            // unlike the upper-case form the NICE gateway uses.
            String signStr = SignUtil.sortData(data.toSingleValueMap());
            apiLog.info("OK请求签名数据：{}",signStr);
            signStr = signStr + "&key="+paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            data.add("sign", sign);

            apiLog.info("OK请求支付数据：{}",data.toSingleValueMap());
            // Posted as form-urlencoded fields, not JSON.
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);

            apiLog.info("OK请求支付响应:{}",response);
            OkPayResponse payCallBackDto = JsonUtil.fromJson(response, OkPayResponse.class);
            // Only code 0 is success. The link is read as a String from data["url"], and a missing
            // data map throws into the catch.
            if(payCallBackDto.getCode() != 0){
                return "";
            }
            String url1 = (String) payCallBackDto.getData().get("url");
            apiLog.info("OK请求支付成功:{}", url1);
            if(StringUtils.isBlank(url1)){
                return "";
            }
            return url1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every path, including exceptions, answers "success", so the gateway gets the same reply
     * whether or not the order was credited.
     */
    @Override
    public String payCallBack(OkPayCallBack payNotice) {
        apiLog.info("OK支付回调：{}",payNotice);
        try {
            // Notices whose status is not 1 are acknowledged and ignored.
            if(1 !=payNotice.getStatus()){
                return "success";
            }
            // Order numbers with the "SAKO" prefix are safe-box recharges, kept in a separate
            // table and handled by safeRecharge.
            if(payNotice.getOut_trade_no().startsWith("SAKO")) {
                return safeRecharge(payNotice);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOut_trade_no());
            if (payOrder == null) {
                return "success";
            }
            // The change type is 1 for order type 1 and 11 otherwise; an existing row means the
            // order was already credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() ==1?1:11, payOrder.getOrderNo(),payOrder.getPlayerId());
            if(byOrderId != null){
                return "success";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's channel must have payType 16. Otherwise the notice is logged as
            // mismatched and dropped.
            if (paymentManagement.getPayType() != 16) {
                apiLog.info("OK订单支付与回调不匹配{}",payOrder);
                return "success";
            }

            // Amounts go through format2 before signing, so the rebuilt string matches the
            // gateway's only if that formatting matches what the gateway signed.
            Map<String,Object> data = new HashMap<>();
            data.put("mchId",payNotice.getMchId());
            data.put("out_trade_no",payNotice.getOut_trade_no());
            data.put("currency",payNotice.getCurrency());
            data.put("money",BigDecimalUtil.format2(payNotice.getMoney()));
            data.put("pay_money",BigDecimalUtil.format2(payNotice.getPay_money()));
            data.put("merchant_ratio",BigDecimalUtil.format2(payNotice.getMerchant_ratio()));
            data.put("real_money",BigDecimalUtil.format2(payNotice.getReal_money()));
            data.put("status",payNotice.getStatus());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key="+paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toLowerCase();
            if(!s.equals(payNotice.getSign())){
                apiLog.info("OK支付回调:签名失败",payNotice);
                return "success";
            }
            // Checked only when whiteIp is set and not the text "null", as a substring test
            // against the notice's attach field.
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
                if(!paymentManagement.getWhiteIp().contains(payNotice.getAttach())){
                    // 回调IP不在白名单
                    return "success";
                }
            }
            // 回调防重锁
            String key = "player_pay_callback:" + payNotice.getOut_trade_no();
            // A key that already exists (TTL -1 or more) means another callback holds the lock; a
            // key without expiry gets 3 seconds so it cannot block forever.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            // incr is atomic, so of two callers that both passed the TTL check, only the one that
            // gets 1 goes on.
            long curr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (curr > 1) {
                return "success";
            }
            

            // 订单已处理
            if((payOrder.getStatus() == 2 ) || (payOrder.getStatus() == 3)){
                return  "success";
            }
            // The credited amount comes from real_money, not money or pay_money. It is scaled by
            // PLAYER_MONEY_UNIT and cut to a long.
            Double mul = BigDecimalUtil.mul(payNotice.getReal_money(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // 推送
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes,
                    systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }

    /**
     * Same order of checks as payCallBack, but against safe-box records. The change lookup always
     * uses type 1, and success only updates the stored amount through editRe.
     */
    private String safeRecharge(OkPayCallBack payNotice) {
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOut_trade_no());
            if (payOrder == null) {
                return "success";
            }
            // An existing safe-change row for type 1 means this safe-box order was already booked.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if(byOrderId != null){
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 16) {
                apiLog.info("OK订单支付与回调不匹配{}",payOrder);
                return "success";
            }

            Map<String,Object> data = new HashMap<>();
            data.put("mchId",payNotice.getMchId());
            data.put("out_trade_no",payNotice.getOut_trade_no());
            data.put("currency",payNotice.getCurrency());
            data.put("money",BigDecimalUtil.format2(payNotice.getMoney()));
            data.put("pay_money",BigDecimalUtil.format2(payNotice.getPay_money()));
            data.put("merchant_ratio",BigDecimalUtil.format2(payNotice.getMerchant_ratio()));
            data.put("real_money",BigDecimalUtil.format2(payNotice.getReal_money()));
            data.put("status",payNotice.getStatus());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key="+paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toLowerCase();
            if(!s.equals(payNotice.getSign())){
                apiLog.info("OK支付回调:签名失败",payNotice);
                return "success";
            }
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
                if(!paymentManagement.getWhiteIp().contains(payNotice.getAttach())){
                    return "success";
                }
            }
            // 回调防重锁
            String key = "player_pay_callback:" + payNotice.getOut_trade_no();
            // Uses the same "player_pay_callback:" key space as ordinary orders. The two cannot
            // collide because safe order numbers carry the "SAKO" prefix.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            long curr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (curr > 1) {
                return "success";
            }
            // 订单已处理
            if((payOrder.getStatus() == 2 ) || (payOrder.getStatus() == 3)){
                return  "success";
            }
            //更改订单 修改真实金额
            payOrder.setMoneyParam(payNotice.getReal_money().toString());
            // The whole loaded row is passed with moneyParam replaced by real_money's text. This
            // method sets no status itself.
            loggerSafeRechargeService.editRe(payOrder);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }
}
