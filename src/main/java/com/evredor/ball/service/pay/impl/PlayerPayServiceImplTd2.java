/*
 * Connects player deposits and withdrawals to one external payment gateway through signed JSON
 * POSTs, and applies the gateway's asynchronous notifications to recharge and withdrawal records.
 * A deposit starts in getPayUrl, which calls requestPayUrl to get a payment link, and is confirmed
 * later in payCallBack; a withdrawal is sent by behalfRequest and settled in behalfCallBack. Every
 * signature is the MD5 of SignUtil.sortData output followed by "@key=" and the channel's
 * configured key. Both callbacks use a Redis key under "player_pay_callback:" as a lock lasting a
 * few seconds, so only the first notification for an order number proceeds. Balance, report and
 * notification work after success is handed to static helpers in other service classes.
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
import com.evredor.ball.bean.dto.api.egy.td.BehalfCallBackDtoTd;
import com.evredor.ball.bean.dto.api.egy.td.PayCallBackDtoTd;
import com.evredor.ball.bean.dto.api.egy.td.PayParamBackDtoTd;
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
import com.evredor.ball.service.pay.IPlayerPayServiceTd2;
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
public class PlayerPayServiceImplTd2 implements IPlayerPayServiceTd2 {
    /**
     * Writes under the "API_LOG" category, which records every outgoing request, gateway response
     * and incoming notification for this gateway.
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

    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId).amount(String.valueOf(money)).build());
        // A blank link covers every failure in requestPayUrl, because it returns "" on rejection,
        // on a missing link and on any exception.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(
                    103,
                    ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map, holding the link under "UrlAddress", is stored on the recharge record and
        // returned to the client.
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The request endpoint comes from getUstdServer, and the notification address from
        // getUstdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("sid", paymentManagement.getMerchantNo());  // 商户账号
            postMap.put("outTradeNo", payParam.getOrderNo());  // 商户订单号
            postMap.put("amount", payParam.getAmount());                   // 交易金额
            postMap.put("notifyUrl", paymentManagement.getUstdCallback());     // 支付结果异步回调地址
            postMap.put("payType", paymentManagement.getPaymentCode());
            // The signature is computed before "sign" is put into the map, so the sign is not part
            // of its own input.
            String s = SignUtil.sortData(postMap) + "@key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            postMap.put("sign", sign);              // 签名
            apiLog.info("TD2请求支付数据：{}", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("TD2请求支付地址:{}", response);
            PayParamBackDtoTd payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTd.class);
            // Success needs both code "100" and a true result. Parse errors and other exceptions
            // end in the catch below, which also returns "".
            if (!"100".equals(payCallBackDto.getCode()) || !payCallBackDto.getResult()) {
                return "";
            }
            // The link is read from the "payUrl" entry of the response data. A null or blank value
            // is treated as no link.
            Object data = payCallBackDto.getData().get("payUrl");
            if (data == null || StringUtils.isBlank(data.toString())) {
                return "";
            }
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String payCallBack(PayCallBackDtoTd payCallBackDto) {
        apiLog.info("TD2支付回调：{}", payCallBackDto);
        try {
            // Notifications with a code other than "100" are acknowledged without touching any
            // record.
            if (!"100".equals(payCallBackDto.getCode())) {
                return "OK";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getUserOrderNo());
            if (payOrder == null) {
                apiLog.info("TD2无法找到支付订单");
                return "OK";
            }
            // If a balance change already exists for this order, the deposit has already been
            // credited. The change type checked is 1 when the record type is 1, and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                    payOrder.getType() == 1? 1 : 11,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order must belong to a payment channel whose pay type is 51. Otherwise it is
            // acknowledged with "success" and not processed.
            if(paymentManagement.getPayType() != 51){
                apiLog.info("TD2订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The signature input is rebuilt from exactly these six notification fields. Adding or
            // dropping one changes the sortData output, so the set must match what the gateway
            // signs.
            Map<String, Object> data = new HashMap<>();
            data.put("msg", payCallBackDto.getMsg());
            data.put("code", payCallBackDto.getCode());
            data.put("orderNo", payCallBackDto.getOrderNo());
            data.put("utr", payCallBackDto.getUtr());
            data.put("userOrderNo", payCallBackDto.getUserOrderNo());
            data.put("payAmount", payCallBackDto.getPayAmount());
            String s = SignUtil.sortData(data);
            String sign1 = PasswordUtil.genMd5(s+"@key="+paymentManagement.getPaymentKey());
            if (!sign1.equals(payCallBackDto.getSign())) {
                apiLog.info("TD2支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // IP白名单限制, 取回调extInfo进行校验
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(
                    paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp()
                    .contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            // getExpire returns -1 or more only when the key already exists, which means another
            // notification holds the lock, so this one stops. A key left without a TTL is given 3
            // seconds so it cannot block the order forever.
            String key = "player_pay_callback:" + payCallBackDto.getUserOrderNo();
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if(expire == -1L){
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }
            // Two callers can both pass the getExpire check at the same moment. Only the one whose
            // incr returns 1 continues, and the key then expires after 5 seconds.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return "OK";
            }
            // This status check runs after the lock is taken, so two concurrent notifications
            // cannot both see an unprocessed order.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                // 已处理的订单直接返回
                return "OK";
            }
            // Converts the paid amount into internal money units. If PLAYER_MONEY_UNIT were 100, a
            // payAmount of "250.5" would give 25050.0, stored as moneyReal 25050.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getPayAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT
                    .longValue());
            // The edit object carries only the id, status 2 and the real amount taken from the
            // notification, not the requested amount.
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The result of the edit and the converted amount are passed along, so the shared
            // helper can decide what follow-up work to do.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes,
                    systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        }

    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
            BallBankCard bankCard, Map<String,Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The stored usdtMoney is in internal units, so it is divided back out. For example,
            // 50000 divided by a unit of 100 gives 500.0, sent as "500.0".
            Double divd = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(),
                    BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("sid", ballPayBehalf.getMerchantNo());//商户账号
            postMap.put("outTradeNo", withdrawal.getOrderNo());        //商户订单号
            postMap.put("amount", divd.toString());                 //  交易金额
            postMap.put("notifyUrl", ballPayBehalf.getLocalCallback());            //  回调地址
            postMap.put("accountNo", bankCard.getCardNumber());//资金划转到的银行卡号
            postMap.put("accountName", bankCard.getCardName());//银行卡户主姓名
            postMap.put("bankName", bankCard.getBankName());//资金划转到的银行名称

            // Cards with areaType -1 get a fixed ifsc string. Any other card needs a bank with the
            // same name in the payout channel's area, and the first match's bank code is used.
            // With no match, the method returns 103 with "e31" before any request is sent.
            if(bankCard.getAreaType() != null && bankCard.getAreaType() == -1){
                postMap.put("ifsc", "1234567890");
            }else{
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> bankList = ballBankService.findByName(areaId, bankCard.getBankName());
                if(bankList == null || bankList.isEmpty()){
                    return BaseResponse.failedWithData(103,
                            ResponseMessageUtil.responseMessage("","e31")
                    );
                }
                BallBank ballBank = bankList.get(0);
                postMap.put("ifsc", ballBank.getBankCode());           //Ifsc码 银行卡所在的银行代码
            }
            // A fixed mobile value is sent. Because it is part of the signed map, it is also part
            // of the signature.
            postMap.put("mobile", "9876543210");      //收款人电话
            String s = SignUtil.sortData(postMap)+"@key="+ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            postMap.put("sign", sign);          //通过签名算法计算得出的签名值
            apiLog.info("TD2请求代付数据：{}", postMap);
            // The request is stored before posting, so it stays in behalfMap even if the post
            // throws.
            behalfMap.put("req", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("TD2请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoTd payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTd.class);
            // On rejection, the gateway's msg is saved as remarkFail and the withdrawal status is
            // left unchanged. The failure message returned is the whole response object's
            // toString.
            if (!"100".equals(payCallBackDto.getCode()) || !payCallBackDto.getResult()) {
                behalfMap.put("res", response);
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getMsg()))
                        .build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
            // On acceptance, the withdrawal gets status 5, the payout channel id and send time,
            // and remarkFail is cleared to "".
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .status(5)
                    .usdtMoney(withdrawal.getUsdtMoney())
                    .usdtRate(withdrawal.getUsdtRate())
                    .remarkFail("")
                    .behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
            behalfMap.put("res", response);
            return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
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
            // Long messages are cut to 250 characters before saving; for example, a 300-character
            // message keeps its first 250.
            failMessage = failMessage != null && failMessage.length()>250? failMessage.substring(0, 250):failMessage;
            loggerWithdrawalService.edit(
                    BallLoggerWithdrawal.builder().id(withdrawal.getId())
                            .remarkFail(failMessage).build()
            );
        }
        // Reached only from the catch blocks, with the message wrapped as "error[...]".
        return BaseResponse.failedWithMsg("error["+failMessage+"]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoTd payNotice) {
        apiLog.info("TD2代付回调:{}", payNotice);
        // userTikuanNo carries this system's withdrawal order number, and tikuanNo carries the
        // gateway's.
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getUserTikuanNo());
        if (withdrawal == null) {
            return ;
        }
        // Withdrawals with status 8 are ignored.
        if(withdrawal.getStatus() == 8){
            return;
        }
        // An existing balance change of type 12 for this order means it was already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
                12,
                withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The withdrawal's payout channel must have payType2 equal to 51.
        if(ballPayBehalf.getPayType2() != 51){
            apiLog.info("TD2代付订单支付与回调不匹配{}", withdrawal);
            return ;
        }

        if(ballPayBehalf!=null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())){
            apiLog.info("TD2代付,请求IP限制:{}", payNotice.getExtInfo());
            return ;
        }
        // The signature is rebuilt from these five notification fields, using the payout channel's
        // key.
        Map<String, Object> data = new HashMap<>();
        data.put("msg", payNotice.getMsg());
        data.put("code", payNotice.getCode());
        data.put("tikuanNo", payNotice.getTikuanNo());
        data.put("userTikuanNo", payNotice.getUserTikuanNo());
        data.put("payAmount", payNotice.getPayAmount());
        String s = SignUtil.sortData(data);
        String sign1 = PasswordUtil.genMd5(s+"@key="+ballPayBehalf.getPaymentKey());
        if (!sign1.equals(payNotice.getSign())) {
            apiLog.info("TD2支付回调:签名失败", payNotice);
            return ;
        }
        // Uses the same Redis lock scheme as payCallBack: a key that already exists stops this
        // notification, and incr decides the winner when two arrive at once.
        String key = "player_pay_callback:" + payNotice.getUserTikuanNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if(expire == -1L){
                redisUtil.expire(key, 3L);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5L);
        if (incr > 1) {
            return;
        }
        // The check for status 4 runs after the lock is taken, so only one notification can move
        // the withdrawal to status 4.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("TD2代付回调:重复回调");
            return ;
        }
        // The edit carries only the id, "sys" as oker, the update time, the new status and the
        // gateway's tikuanNo.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                .build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Any code other than "100", including an unknown one, writes status 6.
        if("100".equals(payNotice.getCode())){
            // 修改为已汇款
            edit.setStatus(4);
        }else{
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getTikuanNo());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Settlement runs only when the edit reports success and the new status is 4. The player
        // is loaded fresh, and the system config is read on each call.
        if (res && edit.getStatus().intValue() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,
                    player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService,
                    ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }

}
