/*
 * Connects players to one payment gateway for deposits and payouts, signing every outgoing request
 * and checking the signature on every incoming callback. requestPayUrl builds a signed deposit
 * order and returns the gateway's order data, and payCallBack later credits that deposit once the
 * gateway reports success. behalfRequest submits a signed payout for a withdrawal and records the
 * behalf id and time, which behalfCallBack then reads to find the config and finish the
 * withdrawal. Both callbacks share a Redis key per order number so that repeated notifications for
 * one order are acted on only once.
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
import com.evredor.ball.bean.dto.api.idn.waka.BehalfCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.BehalfParamBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayParamBackDtoWaka;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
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
import com.evredor.ball.service.pay.IPlayerPayServiceWaka;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplWaka implements IPlayerPayServiceWaka {
    /**
     * All gateway traffic, both requests and callbacks, is written to the logger named API_LOG
     * rather than a class logger.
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
     * Returns the gateway's order_data on success, and an empty string for a non-success status, a
     * blank order_data or any exception, so callers must treat "" as failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", paymentManagement.getMerchantNo());
            payMap.put("order_no", payParam.getOrderNo());
            payMap.put("order_amount", payParam.getAmount());
            payMap.put("payname", "Payer");
            payMap.put("payemail", "payer@mail.example");
            payMap.put("payphone", "6200000000000");
            payMap.put("currency", "IDR");
            payMap.put("paytypecode", paymentManagement.getPaymentCode());
            payMap.put("method", "trade.create");
            payMap.put("returnurl", paymentManagement.getUstdCallback());
            // The signature is the MD5 of the sorted parameter string with the payment key
            // appended; only the unsigned part is logged, so the key never reaches the log.
            String signStrLog = SignUtil.sortData(payMap);
            String signStr = signStrLog + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            // sign is added only after it is computed, so it is never part of the signed data.
            payMap.put("sign", sign);
            apiLog.info("WAKA请求支付数据：{},签名串:{}", payMap, signStrLog);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("WAKA请求支付地址:{}", response);
            // A response that cannot be parsed, or that parses to null, throws here and ends in
            // the catch block's empty-string return.
            PayParamBackDtoWaka payCallBackDto = JsonUtil.fromJson(response,  PayParamBackDtoWaka.class);
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "";
            }
            String data = payCallBackDto.getOrder_data();
            if (!StringUtils.isBlank(data)) {
                return data;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Nearly every path returns "OK" or "success", including rejected and failed callbacks, so the
     * gateway is acknowledged even when nothing is credited.
     */
    @Override
    public String payCallBack(PayCallBackDtoWaka payCallBackDto) {
        apiLog.info("WAKA支付回调：{}", payCallBackDto);
        try {
            // Only a "success" status is processed; any other status is acknowledged and ignored.
            if(!"success".equals(payCallBackDto.getStatus())){
                return "OK";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrder_no());
            if (payOrder == null) {
                apiLog.info("WAKA无法找到支付订单");
                return "OK";
            }
            // An existing balance change for this order means it was already credited; a recharge
            // of type 1 is looked up under change type 1, and any other type under 11.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Only payment configs with pay type 39 are settled here; others are acknowledged
            // without changes.
            if (paymentManagement.getPayType() != 39) {
                apiLog.info("WAKA订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The callback signature is checked over exactly these seven fields plus the payment
            // key, with the same sort-then-MD5 scheme as requestPayUrl.
            Map<String, Object> data = new HashMap<>();
            data.put("mer_no", payCallBackDto.getMer_no());
            data.put("order_no", payCallBackDto.getOrder_no());
            data.put("paytypecode", payCallBackDto.getPaytypecode());
            data.put("order_amount", payCallBackDto.getOrder_amount());
            data.put("order_realityamount", payCallBackDto.getOrder_realityamount());
            data.put("status", payCallBackDto.getStatus());
            data.put("sys_no", payCallBackDto.getSys_no());
            String signStr = SignUtil.sortData(data);
            signStr += paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            if(!sign.equals(payCallBackDto.getSign())){
                apiLog.info("WAKA支付回调:签名失败",payCallBackDto);
                return "success";
            }
            // A blank or literal "null" whitelist disables the check; otherwise extInfo must
            // appear as a substring of the configured whitelist string.
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
                if(!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())){
                    return "OK";
                }
            }
            // Guard against the same callback being processed more than once
            String key = "player_pay_callback:" + payCallBackDto.getOrder_no();
            long expire = redisUtil.getExpire(key);
            if (expire >= -1L) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            } else {
                // When the key is absent, incr creates it at 1 with a 5-second life; if two
                // deliveries race, the second sees 2 and stops.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if (incr > 1) {
                    return "OK";
                }
            }
            // Statuses 2 and 3 are left untouched, and 2 is the status written below, so a settled
            // order is never credited twice.
            if ((payOrder.getStatus() != 2) && (payOrder.getStatus() != 3)) {
                // The real amount is scaled by PLAYER_MONEY_UNIT; with a unit of 100, an
                // order_realityamount of "50000.5" becomes 5000050, which is stored as moneyReal.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getOrder_realityamount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = this.loggerRechargeService.edit(edit);
                // The rest of the settlement is handed to the shared onIndSuccess helper, which
                // receives the scaled amount and whether the status edit succeeded.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit,editRes,systemConfigService,loggerRechargeService,webSocketManager,apiLog);
            }
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }
    }

    /**
     * behalfMap belongs to the caller and is filled with the request ("req"), the raw response or
     * error text ("res") and, on a timeout, "timeout" = 1.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // Stored money is divided by PLAYER_MONEY_UNIT for the gateway; with a unit of 100, a
            // usdtMoney of 150000 is sent as 1500 after format2.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mer_no", ballPayBehalf.getMerchantNo());
            payMap.put("order_no", withdrawal.getOrderNo());
            payMap.put("method", "fund.apply");
            payMap.put("order_amount", div);
            // A card with areaType -1 is handled as a wallet whose name is in city; only the five
            // listed names get an acc_code, and any other fails before a request is made.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                // A wallet card with a null city makes this switch throw, and the generic catch
                // below turns that into a failure remark.
                switch (bankCard.getCity() ){
                    case "OVO":
                        payMap.put("acc_code", "10001");
                        break;
                    case "DANA":
                        payMap.put("acc_code", "10002");
                        break;
                    case "GOPAY":
                        payMap.put("acc_code", "10003");
                        break;
                    case "SHOPEEPAY":
                        payMap.put("acc_code", "10008");
                        break;
                    case "LINKAJA":
                        payMap.put("acc_code", "10009");
                        break;
                    default:
                        return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf");

                }
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                // Bank cards are matched by bank name within the behalf config's area, and the
                // first match's code is sent; with no match the call fails with code 103 and
                // message e31.
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                payMap.put("acc_code", bank.getBankCode());

            }
            payMap.put("currency", "IDR");
            payMap.put("acc_name", bankCard.getCardName());
            payMap.put("acc_no", bankCard.getCardNumber());
            payMap.put("returnurl", ballPayBehalf.getLocalCallback());
            // Same sort-then-append-key MD5 scheme as deposits, here keyed with the behalf
            // config's payment key.
            String signStr = SignUtil.sortData(payMap) + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(signStr);
            payMap.put("sign", sign);
            apiLog.info("WAKA请求代付数据：{},签名:{}", payMap,sign);
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("WAKA请求代付:{}:{}", response, withdrawal.getOrderNo());
            BehalfParamBackDtoWaka payCallBackDto = JsonUtil.fromJson(response,  BehalfParamBackDtoWaka.class);
            // On acceptance the withdrawal moves to status 5 and records behalfId and behalfTime;
            // behalfCallBack uses that behalfId to find the config for verifying the callback.
            if("success".equals(payCallBackDto.getStatus())){
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build()
                );
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }else{
                // On rejection only remarkFail is written, from status_mes, and the withdrawal's
                // status is left as it was.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getStatus_mes()))
                        .build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException rae) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", rae.getMessage());
            failMessage = rae.getMessage();
        } catch (SocketTimeoutException ste) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ste.getMessage());
            failMessage =  ste.getMessage();
        }catch (Exception e) {
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage =  e.getMessage();
            // Other errors are cut to 250 characters before being stored as remarkFail; a
            // 300-character message keeps its first 250.
            failMessage =  failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) :  failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }

        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Checks run in order: a waiting result, an unknown order, status 8 and an existing change of
     * type 12 all stop early, before the signature is checked or the lock is taken.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoWaka payNotice) {
        apiLog.info("WAKA代付回调:{}", payNotice);

        if("waiting".equals(payNotice.getResult())){
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrder_no());
        if (withdrawal == null) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }
        // An existing balance change of type 12 for this order means the payout was already
        // settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The config is the one recorded by behalfRequest on acceptance; only pay type 39 is
        // handled here.
        if (ballPayBehalf.getPayType2() != 39) {
            apiLog.info("WAKA代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("WAKA代付,请求IP限制:{}",payNotice.getExtInfo());
                return;
            }
        }
        // The payout callback is signed over its own seven fields, which include currency and
        // result instead of the deposit callback's paytypecode and status.
        Map<String, Object> data = new HashMap<>();
        data.put("mer_no", payNotice.getMer_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("order_realityamount", payNotice.getOrder_realityamount());
        data.put("currency", payNotice.getCurrency());
        data.put("result", payNotice.getResult());
        data.put("sys_no", payNotice.getSys_no());
        String signStr = SignUtil.sortData(data);
        signStr += ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(signStr);
        if(!sign.equals(payNotice.getSign())){
            apiLog.info("WAKA支付回调:签名失败",payNotice);
            return;
        }
        // Guard against the same callback being processed more than once
        String key = "player_pay_callback:" + payNotice.getOrder_no();

        long expire = redisUtil.getExpire(key);
        if (expire >= -1L) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        } else {
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return;
            }
        }

        // Status 4 is the success status written below, so a later success callback does nothing
        // once the payout is settled.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("WAKA代付回调:重复回调");
            return;
        }
        // The edit starts from the id alone and sets only the fields below, marking "sys" as the
        // operator.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Any result other than "success" (a waiting result has already returned) sets status 6.
        if("success".equals(payNotice.getResult())){
            edit.setStatus(4);
        }else{
            edit.setStatus(6);
        }

        edit.setBehalfNo(payNotice.getOrder_no());
        Boolean res = loggerWithdrawalService.edit(edit);

        // Settlement runs only when the status edit succeeded and the result was success; a failed
        // payout is recorded as status 6 and settled no further here.
        if(res && edit.getStatus() == 4){
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());

            // The player's balance change, reports, calendar and withdrawal-risk updates are
            // delegated to the shared onWithdrawalSuccess helper with the current system config.
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player,ballPlayerService,ballBalanceChangeService,bankCardService,basePlayerService,ballPlayerReportService,ballPlayerGroupReportService, systemConfigService.getSystemConfig(),loggerCalendarService,ballWithdrawalRiskService);
        }

    }
}
