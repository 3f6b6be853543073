/*
 * Talks to the HUIJIN payment gateway in both directions: it asks for deposit payment links,
 * receives deposit results, sends payout (behalf) requests and receives payout results. Every
 * request and callback is signed with an MD5 hex digest of "SN-" plus the order number, the amount
 * in cents and the channel's paymentKey. Deposits flow from getPayUrl through requestPayUrl, and
 * the gateway later confirms them through payCallBack, which credits the order through
 * PlayerPayServiceImplXD.onIndSuccess. Payouts go out through behalfRequest and are settled in
 * behalfCallBack, which calls BallPayBehalfServiceImpl.onWithdrawalSuccess on success. Both
 * callbacks share one Redis key per order number so that repeated notifications are handled only
 * once.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.pak.huijin.BehalfCallBackDtoHuijin;
import com.evredor.ball.bean.dto.api.pak.huijin.PayCallBackDtoHuijin;
import com.evredor.ball.bean.dto.api.pak.huijin.PayParamBackDtoHuijin;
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
import com.evredor.ball.service.pay.IPlayerPayServiceHuijin;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplHuijin implements IPlayerPayServiceHuijin {
    /**
     * All gateway traffic and callback decisions are written to the "API_LOG" logger, not to a
     * per-class logger.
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
     * Builds the recharge record first but only persists it, through rechargeEditSuperName, once
     * the gateway has returned a usable URL. A failed request therefore leaves no record and
     * returns code 103.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        //生成充值记录对象
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        //获取充值url
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl returns "" for every failure (non-zero code, missing paymentUrl or an
        // exception), so this blank check is the only error signal.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }

        //创建返回数据
        Map map = new HashMap<>();
        // The same map is stored on the record and returned to the client, so the client sees
        // exactly the URL that was saved.
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);

        return BaseResponse.successWithData(map);
    }

    /**
     * Posts a JSON order to the channel's ustdServer address and returns the paymentUrl from the
     * response data, or "" on any failure. The merchant number, app id, callback URL and payment
     * options all come from the BallPaymentManagement row.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        //充值请求接口地址
        String url = paymentManagement.getUstdServer();
        try {
            //签名：SN- + orderCode + amount（单位：分）+ paymentKey

            Map<String, String> postMap = new HashedMap();
            postMap.put("mchNo", paymentManagement.getMerchantNo());
            postMap.put("appId", paymentManagement.getPaymentCode());
            postMap.put("orderCode", payParam.getOrderNo());
            // The amount arrives as whole units, because getPayUrl passes money.intValue().
            // Appending "00" turns it into cents: 150.7 becomes "150" and then "15000". The
            // fraction is dropped, not rounded.
            postMap.put("amount", payParam.getAmount() + "00");
            postMap.put("notifyUrl", paymentManagement.getUstdCallback());
            postMap.put("paymentOptions", paymentManagement.getGoodsName());

            // The signature must use the same cents string that is sent. Otherwise the gateway's
            // check and the callback's check in payCallBack would not match.
            String signStr = "SN-" + payParam.getOrderNo() + postMap.get("amount") + paymentManagement.getPaymentKey();
            String sign = DigestUtils.md5DigestAsHex(signStr.getBytes());
            postMap.put("sign", sign);
            apiLog.info("HUIJIN请求支付数据：{}", postMap);

            //发送参数并获得返回参数
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));

            //返回日志和参数解析
            apiLog.info("HUIJIN请求支付地址:{}", response);
            PayParamBackDtoHuijin payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoHuijin.class);

            // Only the string code "0" counts as success. A null response body would make
            // payCallBackDto null and fall into the catch, which also yields "".
            if (!"0".equals(payCallBackDto.getCode())) {
                return "";
            }
            // 取出paymentUrl获取充值url并返回
            Object data = payCallBackDto.getData().get("paymentUrl");
            // A missing or blank paymentUrl is treated the same as a failed request.
            if (data == null || StringUtils.isBlank(data.toString())) {
                return "";
            }
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Always answers "OK" (or "success" on a channel mismatch), whatever happened, including
     * errors. The reply therefore tells the gateway nothing about whether the order was credited.
     * The checks run in order: state, order lookup, signature, existing balance change, Redis
     * lock, channel type, IP list and order status. Only then is the order updated.
     */
    @Override
    public String payCallBack(PayCallBackDtoHuijin payCallBackDto) {
        apiLog.info("HUIJIN支付回调：{}", payCallBackDto);
        try {
            // Only state "2" proceeds. Every other state is acknowledged and ignored.
            if (!"2".equals(payCallBackDto.getState())){
                return "OK";
            }

            String seqNo = payCallBackDto.getMchOrderNo();//商户订单号

            // The merchant order number is the orderCode sent in requestPayUrl, which is how the
            // callback finds its recharge record.
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(seqNo);
            if (payOrder == null) {
                apiLog.info("HUIJIN无法找到支付订单");
                return "OK";
            }
            // The key used for the check comes from the payment channel stored on the order, not
            // from anything in the callback.
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            //校验请求，签名相同并且成功
            String signStr = "SN-" + payCallBackDto.getMchOrderNo() + payCallBackDto.getAmount() + paymentManagement.getPaymentKey();

            // The amount in the signature is the raw callback string, so it must match the
            // gateway's format character for character.
            String sign = DigestUtils.md5DigestAsHex(signStr.getBytes());
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("HUIJIN支付回调:签名失败", payCallBackDto);
                return "OK";
            }


            // An existing balance change of type 1 (when the order type is 1) or type 11
            // (otherwise) means the order was already credited, so nothing is done again.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }


            // The same key prefix is used in behalfCallBack, so a deposit and a payout with the
            // same order number would share one lock.
            String key = "player_pay_callback:" + payCallBackDto.getMchOrderNo();
            long o = redisUtil.getExpire(key);
            // The code treats any value of -1 or more as "key present". A key with no expiry (-1)
            // is given a 3-second expiry so that it cannot block the order forever.
            if (o >= -1) {
                if (o == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }

            // incr and expire are separate calls. The incr result is what decides the winner: only
            // the caller that sees 1 goes on, and the 5-second expiry later frees the key.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            // A second concurrent notification that reaches this point sees 2 or more and stops.
            if (incr > 1) {
                return "OK";
            }


            // Orders whose channel payType is not 54 are rejected here. This is the only path that
            // answers "success" instead of "OK".
            if (paymentManagement.getPayType() != 54) {
                apiLog.info("HUIJIN订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // 在有IP 白名单的情况下验证IP
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()) ) {
            } else if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            // Status 2 is the value this method itself writes below, so orders already at 2 or 3
            // are not credited again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            //分 转 系统金额
            Double mul = Double.parseDouble(payCallBackDto.getAmount())/100 * BigDecimalUtil.PLAYER_MONEY_UNIT;

            //更新充值订单信息
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue()) //实际
                    .build();

            //回调流程方法
            boolean editRes = loggerRechargeService.edit(edit);
            // Crediting the player and sending the notifications are handed to the shared
            // onIndSuccess routine. It receives the result of the status edit, editRes, so it can
            // react to a failed update.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);

            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "OK";
    }

    /**
     * Sends a payout for a withdrawal to the channel's serverUrl and records the request and
     * response in behalfMap for the caller's logging. On success the withdrawal moves to status 5
     * and waits for behalfCallBack. On a gateway refusal only the failure remark is stored.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {

        //提现请求接口地址
        String url = ballPayBehalf.getServerUrl();
        // Stays null unless an exception is caught, and is then used in the final error message.
        String failMessage = null; //请求失败的提示
        try{

            //货币转换，向分转换
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT) *100;

            // The amount is the withdrawal's usdtMoney divided by PLAYER_MONEY_UNIT and then
            // multiplied by 100. For a usdtMoney of 250 × PLAYER_MONEY_UNIT this gives 250.0 ×
            // 100, which rounds to "25000" cents.
            Map<String, String> postMap = new HashedMap();
            postMap.put("mchNo", ballPayBehalf.getMerchantNo());
            postMap.put("appId", ballPayBehalf.getDocumentNo());
            postMap.put("orderCode", withdrawal.getOrderNo());
            postMap.put("amount", String.valueOf(Math.round(div)));
            postMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            postMap.put("accountName", bankCard.getCardName());
            postMap.put("accountNo", bankCard.getCardNumber());
            // Only cards with areaType -1 are accepted. Any other value, or null, returns error
            // "e31" before anything is sent, and the withdrawal is left unchanged.
            if (bankCard.getAreaType() == null || bankCard.getAreaType() != -1) {
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
            }

            // The card's city field holds the wallet name, matched without regard to case. Only
            // jazzcash and easypaisa map to a bank code.
            if (bankCard.getCity().equalsIgnoreCase("JAZZCASH")) {
                postMap.put("bankCode", "jazzcash");
                postMap.put("bankName", "jazzcash");
            } else if(bankCard.getCity().equalsIgnoreCase("easypaisa")){
                postMap.put("bankCode", "easypaisa");
                postMap.put("bankName", "easypaisa");
            } else{
                // The message names only jazzcash, although easypaisa is also accepted above.
                return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf，only jazzcash");
            }

            // The signature covers the rounded cents string, so the callback must echo the same
            // amount for behalfCallBack's check to pass.
            String signStr = "SN-" + withdrawal.getOrderNo() + postMap.get("amount") + ballPayBehalf.getPaymentKey();
            String sign = DigestUtils.md5DigestAsHex(signStr.getBytes());
            postMap.put("sign", sign);
            apiLog.info("HUIJIN请求代付数据：{}", postMap);

            //日志记录
            behalfMap.put("req", postMap);

            //发送参数
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));

            //返回日志和参数解析
            behalfMap.put("res", response);
            apiLog.info("HUIJIN请求代付:{}:{}", response, withdrawal.getOrderNo());
            // A gateway answer that is not valid JSON goes to the generic catch below, which
            // stores the parse error as the failure remark.
            PayParamBackDtoHuijin payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoHuijin.class);


            //成功或者失败，更改订单信息
            if ("0".equals(payCallBackDto.getCode())) {
                // Status 5 together with behalfId and behalfTime link the withdrawal to this
                // channel. behalfCallBack later reads behalfId to pick the signing key.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64")) ;
            } else {
                // On refusal the status is left as it was; only remarkFail records the gateway's
                // msg.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
                return BaseResponse.failedWithMsg( String.valueOf(payCallBackDto)) ;
            }

        } catch (ResourceAccessException ex) {
            // Timeouts only mark behalfMap and do not write a failure remark, because the gateway
            // may still have accepted the payout.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        }catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        }catch (Exception e) {
            // Other errors store their message on the withdrawal, cut to 250 characters, for
            // example a 300-character message keeps its first 250.
            e.printStackTrace();
            failMessage = e.getMessage();
            behalfMap.put("res", e.getMessage());
            failMessage = failMessage.length()> 250 ? failMessage.substring(0,250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only from the catch blocks, because both branches of the try return.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Settles a payout from the gateway's notice. Only states other than 0, 1 and 4 are processed,
     * and of those only "2" (success, status 4) and "3" (status 6) change the withdrawal. On
     * success the balance and report follow-up runs through onWithdrawalSuccess.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoHuijin payNotice) {
        apiLog.info("HUIJIN代付回调:{}", payNotice);

        //状态为0、1、4时不处理
        if(!"0".equals(payNotice.getState()) && !"1".equals(payNotice.getState()) && !"4".equals(payNotice.getState())){
            //更新提现订单金额以及系统订单
            String seqNo = payNotice.getMchOrderNo();//商户订单号
            // The merchant order number is the withdrawal orderNo sent as orderCode in
            // behalfRequest.
            BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(seqNo);
            if(withdrawal == null){
                return;
            }
            // Withdrawals already at status 8 are left untouched.
            if(withdrawal.getStatus() == 8){
                return;
            }

            // A balance change of type 12 for this order means the payout was already booked.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
            if(byOrderId != null){
                return;
            }

            // The channel is found through the behalfId stored when the request succeeded, and
            // payType2 must be 54. The signing key is taken from this channel.
            BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
            if(ballPayBehalf.getPayType2() != 54){
                apiLog.info("HUIJIN代付订单支付与回调不匹配{}",withdrawal);
                return;
            }



            //根据回调数据组成签名，和回调的签名进行对比，校验数据
            String signStr = "SN-" + payNotice.getMchOrderNo() + payNotice.getAmount() + ballPayBehalf.getPaymentKey();
            // The signature is checked before the IP list and the lock, so notices with a bad
            // signature never touch Redis.
            String sign = DigestUtils.md5DigestAsHex(signStr.getBytes());
            if(!sign.equals(payNotice.getSign())){
                apiLog.info("HUIJIN代付回调:签名失败",payNotice);
                return;
            }

            if(ballPayBehalf !=null){
                // The check applies only when a whitelist is configured and is not the text
                // "null". It is a substring test of the configured string against the notice's
                // extInfo.
                if(StringUtils.isNotBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())){
                    if(! ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())){
                        apiLog.info("HUIJIN代付,请求IP限制:{}",payNotice.getExtInfo());
                        return;
                    }
                }
            }


            //获取锁
            String key = "player_pay_callback:" + payNotice.getMchOrderNo();
            // This is the same lock protocol as in payCallBack, on the shared
            // "player_pay_callback:" key.
            long o = redisUtil.getExpire(key);
            if(o >= -1){
                if(o == -1){
                    redisUtil.expire(key,3L);
                }
                return;
            }
            // Only the first caller within the 5-second window gets 1 and goes on.
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if(incr > 1){
                return;
            }

            //代付状态为4,是成功
            if(withdrawal.getStatus() == 4){
                // Status 4 is what this method writes on success, so a repeated success notice
                // stops here after taking the lock.
                apiLog.info("HUIJIN代付回调:重复回调");
                return;
            }

            // A sparse update containing only the fields set below. The other columns of the
            // withdrawal are not included in this edit.
            BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
            edit.setOker("sys");
            edit.setUpdatedAt(System.currentTimeMillis());
            // Any state other than "2" or "3" that gets this far returns without writing anything.
            if("2".equals(payNotice.getState())){
                edit.setStatus(4);
            }else if("3".equals(payNotice.getState())){
                edit.setStatus(6);
            }else{
                return;
            }
            edit.setBehalfNo(payNotice.getTransferId());
            // The gateway's transferId is stored as behalfNo in the same edit as the status.
            Boolean res = loggerWithdrawalService.edit(edit);
            // The follow-up runs only when the edit succeeded and the new status is 4, so failed
            // payouts (status 6) trigger no balance processing here.
            if(res && edit.getStatus() ==4){
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                //提现成功后续处理
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player,ballPlayerService,ballBalanceChangeService,bankCardService,basePlayerService,ballPlayerReportService,ballPlayerGroupReportService,systemConfigService.getSystemConfig(),loggerCalendarService,ballWithdrawalRiskService);
            }



        }
    }
}
