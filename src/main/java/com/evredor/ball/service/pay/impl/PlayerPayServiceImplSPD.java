/*
 * Connects a second payment gateway to two kinds of deposit: ordinary recharge orders, and safe
 * recharge orders whose merchant order number starts with SADP. requestPayUrl signs a request with
 * an uppercase MD5 over the sorted parameters plus &secret= and the payment key. It returns the
 * link from the reply's data field. getPayUrlSafe uses it to open a safe recharge and saves the
 * record only after a link is obtained. payCallBack verifies the gateway's notice and either
 * settles an ordinary order through PlayerPayServiceImplXD.onIndSuccess or hands the notice to
 * safeRecharge, which runs the same checks against the safe recharge tables.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.ind.spd.SpdPayCallBack;
import com.evredor.ball.bean.dto.api.ind.spd.SpdPayResponse;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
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
import com.evredor.ball.service.pay.IPlayerPayServiceSPD;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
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
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplSPD implements IPlayerPayServiceSPD {
    @Autowired
    private static IApiService apiService;
    @Autowired
    private static BallAdminService adminService;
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




    /**
     * 请求支付地址
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            // timeMillis is the current time and is part of the signed parameters, so two requests
            // for the same order carry different signatures.
            long nowTime = System.currentTimeMillis();
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("callbackUrl", paymentManagement.getUstdCallback());
            // The channel is fixed to INR rather than taken from the payment record, unlike the
            // merchant number and callback URL.
            payMap.put("channel", "INR");
            payMap.put("merchantId", paymentManagement.getMerchantNo());
            payMap.put("merchantOrderId", payParam.getOrderNo());
            payMap.put("orderAmount", payParam.getAmount());
            payMap.put("timeMillis", nowTime);
            String signStr = SignUtil.sortData(payMap);
            signStr += "&secret=" + paymentManagement.getPaymentKey();
            // Unlike PlayerPayServiceImplRrt, the key is appended as &secret= and the digest is
            // uppercased; callbacks are checked with this same form.
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            payMap.put("sign", sign);
            apiLog.info("SPD请求支付数据：{}", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("SPD请求支付地址:{}", response);
            SpdPayResponse payCallBackDto = JsonUtil.fromJson(response, SpdPayResponse.class);
            // Only a reply code of 1 is treated as success; any other code gives an empty string,
            // which callers treat as a failed link request.
            if (payCallBackDto.getCode() != 1) {
                return "";
            }
            // data is returned through toString, so whatever the gateway puts there reaches the
            // caller as text.
            Object result = payCallBackDto.getData();
            if (result != null && StringUtils.isBlank(result.toString())) {
                return "";
            }
            return result.toString();
        } catch (Exception e) {
            // Exceptions from signing, posting or parsing are printed and end in the empty-string
            // result.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Most paths acknowledge with "OK", but a pay-type mismatch or a signature failure replies
     * "success"; no path reports an error to the gateway, so problems show only in API_LOG and the
     * order records.
     */
    @Override
    public String payCallBack(SpdPayCallBack payCallBackDto) {
        apiLog.info("SPD支付回调：{}", payCallBackDto);
        try {
            // Only status "1" notices are processed; this filter runs before the SADP routing, so
            // it applies to safe recharges too.
            if (!"1".equals(payCallBackDto.getStatus())) {
                //不是成功回调
                return "OK";
            }
            // Orders numbered with the SADP prefix are kept as safe recharges, so they are settled
            // by safeRecharge and never looked up as ordinary recharges.
            if(payCallBackDto.getMerchantOrderId().startsWith("SADP")){
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderId());
            if (payOrder == null) {
                apiLog.info("SPD无法找到支付订单");
                return "OK";
            }

            // A balance change already recorded for this order means it was credited before, so
            // the notice stops here; the change type is 1 for recharge type 1 and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(),payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }


            //签名校验
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Only orders created against a payment record of pay type 26 are settled here, so a
            // notice cannot complete an order that belongs to another payment type.
            if (paymentManagement.getPayType() != 26) {
                //方式不一致不通过
                apiLog.info("SPD订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            //创建签名串
            Map<String, Object> data = new HashMap<>();
            data.put("amount", payCallBackDto.getAmount());
            data.put("commission", payCallBackDto.getCommission());
            data.put("merchantId", payCallBackDto.getMerchantId());
            data.put("merchantOrderId", payCallBackDto.getMerchantOrderId());
            data.put("orderAmount", payCallBackDto.getOrderAmount());
            data.put("orderId", payCallBackDto.getOrderId());
            data.put("param", payCallBackDto.getParam());
            data.put("status", payCallBackDto.getStatus());
            // Eight notice fields are signed with the same sorted-parameter, &secret=,
            // uppercase-MD5 scheme as requests and compared case-sensitively with the notice's
            // sign.
            String signStr = SignUtil.sortData(data);
            signStr += "&secret=" + paymentManagement.getPaymentKey();
            //签名
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("SPD支付回调:签名失败", payCallBackDto);
                //签名失败
                return "success";
            }
            //ip地址校验
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                //非法ip
                return "OK";
            }
            //防抖
            String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderId();
            // Before this, the IP check passes when no whitelist is stored (blank or the text
            // "null") or when the whitelist string contains the notice's ext value. A TTL of -1 or
            // more means another callback already holds the key, and a key with no expiry is given
            // 3 seconds so it cannot block the order forever.
            Long o = redisUtil.getExpire(key);
            if (o >= -1) {
                //已存在
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // The increment and 5-second expiry claim the order; of two callbacks that both found
            // no key, only the one that gets 1 goes on to the status check and the update.
            Long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                //已存在
                return "OK";
            }

            //进行变记录
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                //重复回调
                return "OK";
            }
            // The credited amount comes from amount, not orderAmount, scaled by PLAYER_MONEY_UNIT.
            // A zero or negative result stops here, so no empty deposit is recorded; longValue
            // below then drops any fraction left after scaling.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            if (mul == null || mul <= 0) {
                apiLog.info("SPD支付回调实收金额为0");
                return "OK";
            }

            // The edit object carries only id, status 2 and moneyReal, while onIndSuccess receives
            // the full payOrder along with the update's result editRes.
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);
            //1.充值成功推送
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Settles safe recharge orders by the same steps as the ordinary callback, but uses the safe
     * recharge and safe change services instead of the recharge and balance change ones. It
     * finishes by storing the notice's amount on the order and calling editRe, not onIndSuccess.
     * It returns "success" on a pay-type or signature failure and "OK" on every other path.
     */
    private String safeRecharge(SpdPayCallBack payCallBackDto){
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderId());
            if (payOrder == null) {
                apiLog.info("SPD无法找到支付订单");
                return "OK";
            }
            // The safe change lookup always uses type 1, whereas the ordinary path picks 1 or 11
            // from the order type.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(),payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            //签名校验
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The same pay type 26 requirement applies, so safe orders must also have been created
            // against a payment record of that type.
            if (paymentManagement.getPayType() != 26) {
                //方式不一致不通过
                apiLog.info("SPD订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            //创建签名串
            Map<String, Object> data = new HashMap<>();
            data.put("amount", payCallBackDto.getAmount());
            data.put("commission", payCallBackDto.getCommission());
            data.put("merchantId", payCallBackDto.getMerchantId());
            data.put("merchantOrderId", payCallBackDto.getMerchantOrderId());
            data.put("orderAmount", payCallBackDto.getOrderAmount());
            data.put("orderId", payCallBackDto.getOrderId());
            data.put("param", payCallBackDto.getParam());
            data.put("status", payCallBackDto.getStatus());
            String signStr = SignUtil.sortData(data);
            signStr += "&secret=" + paymentManagement.getPaymentKey();
            //签名
            String sign = PasswordUtil.genMd5(signStr).toUpperCase();
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("SPD支付回调:签名失败", payCallBackDto);
                //签名失败
                return "success";
            }
            //ip地址校验
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
                //非法ip
                return "OK";
            }
            //防抖
            String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderId();
            // The key uses the same player_pay_callback prefix as the ordinary path, so ordinary
            // and safe callbacks are debounced in one key space, told apart only by their order
            // numbers.
            Long o = redisUtil.getExpire(key);
            if (o >= -1) {
                //已存在
                if (o == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // This is the same 5-second claim: only the caller whose increment returns 1 reaches
            // the status check and editRe.
            Long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                //已存在
                return "OK";
            }
            //进行变记录
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                //重复回调
                return "OK";
            }
            // The amount string is stored as received, without the PLAYER_MONEY_UNIT scaling or
            // the zero check used for ordinary orders; editRe receives the whole payOrder with
            // that value set.
            payOrder.setMoneyParam(payCallBackDto.getAmount());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Opens a safe recharge: the record is built first and may be answered by a test path;
     * otherwise it is saved only after the gateway returns a link.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When apiSwitch is set, WowiSignUtil.testRecharge gets the record first, and any non-null
        // response it gives is returned as is, skipping the gateway request.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        // As with ordinary recharges, intValue truncates the amount to a whole number, so 250.9 is
        // requested as "250".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        // A blank link covers every failure inside requestPayUrl and returns code 103 before
        // anything is inserted.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // Success is judged by the record carrying an id after insert; without one, the player
        // gets the same code 103 as a failed link request, even though a link was obtained.
        loggerSafeRechargeService.insert(build);
        if(build.getId() != null){
            return BaseResponse.successWithData(map);
        }else{
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }
}
