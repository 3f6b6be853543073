/*
 * Connects the platform to one payment gateway in both directions: it builds signed deposit and
 * payout requests and handles the gateway's asynchronous callbacks for each. Outgoing requests
 * share a common shape: an unordered parameter map is flattened by SignUtil.sortData, signed with
 * the merchant key, sent as JSON, and the reply is parsed as PayParamBackDtoAt, where code "0"
 * means accepted. Both callbacks follow the same guard order: an order lookup, a balance-change
 * check, a pay-type match, an IP allow-list check and a short-lived Redis key, which together make
 * repeated notices for one order number do nothing. After those guards the record status is
 * updated, and the shared success handlers in PlayerPayServiceImplXD and BallPayBehalfServiceImpl
 * are reused.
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
import com.evredor.ball.bean.dto.api.pak.at.PayCallBackDtoAt;
import com.evredor.ball.bean.dto.api.pak.at.PayParamBackDtoAt;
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
import com.evredor.ball.service.pay.IPlayerPayServiceAt;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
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
public class PlayerPayServiceImplAt implements IPlayerPayServiceAt {

    /**
     * Gateway traffic is written to the named "API_LOG" logger rather than a class logger, so
     * request and callback payloads end up in the shared API log.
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
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The deposit endpoint is read from the payment configuration's ustdServer field, and its
        // callback address comes from ustdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            //创建参数
            Map<String, String> postMap = new HashedMap();
            postMap.put("sn", payParam.getOrderNo());
            // Appending two zeros sends the amount in hundredths, so an order amount of 500 goes
            // out as "50000"; payCallBack divides by 100 to undo this.
            postMap.put("amount", payParam.getAmount() + "00");
            postMap.put("channel", "country_repay_pakistan");
            postMap.put("uid", paymentManagement.getMerchantNo());
            postMap.put("notify_url", paymentManagement.getUstdCallback());
            //进行签名并生产签名数据
            String s = SignUtil.sortData(postMap, "");
            String sign = WowiSignUtil.createSign16(paymentManagement.getPaymentKey(), s);
            postMap.put("sign", sign);
            apiLog.info("AT请求支付数据：{}", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("AT请求支付地址:{}", response);
            PayParamBackDtoAt payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoAt.class);
            // A non-"0" code, a missing guide_url or any exception all give an empty string, so
            // callers must treat "" as failure to obtain a payment page.
            if (!"0".equals(payCallBackDto.getCode())) return "";
            Object data = payCallBackDto.getData().get("guide_url");
            if (data == null || StringUtils.isBlank(data.toString())) return "";
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String payCallBack(PayCallBackDtoAt payCallBackDto) {
        apiLog.info("AT支付回调：{}", payCallBackDto);
        try {
            // Any status other than "success" is acknowledged with "OK" and no change, so the
            // gateway stops resending while the order stays as it was.
            if (!"success".equals(payCallBackDto.getStatus())) {//未处理成功
                return "OK";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getSn());
            if (payOrder == null) {
                apiLog.info("AT无法找到支付订单");
                return "OK";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // A balance-change row of type 1 or 11 (chosen by the recharge type) for this order
            // and player means the credit was already applied, so the notice is a duplicate.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }
            // This uses Redis TTL conventions: a TTL of -1 or more means the key already exists,
            // so another callback for this order number is being handled or was just handled. A
            // key left without expiry (-1) is given 3 seconds so it cannot block later notices
            // forever.
            String key = "player_pay_callback:" + payCallBackDto.getSn();
            long o = redisUtil.getExpire(key);
            if (o >= -1L) {
                if (o == -1L) { //永久存储修改存储时间
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            } else {
                // When the key is absent, incr makes it atomically; only the caller that receives
                // 1 continues, and the 5-second expiry releases the key afterwards.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5L);
                if (incr > 1) {
                    return "OK";
                }
            }

            //订单与支付不匹配不回调
            if (paymentManagement.getPayType().intValue() != 48) {
                apiLog.info("AT订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // 判断白名单地址是否正确
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            // Recharges already at status 2 or 3 are not processed again; status 2 is what this
            // method writes below.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }
            //实际充值的钱转成内部充值的钱（通道充值的钱到底值多少钱）
            Double mul = Double.parseDouble(payCallBackDto.getAmount()) / 100 * BigDecimalUtil.PLAYER_MONEY_UNIT.longValue();
            //修改充值记录状态和实际充值的钱
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);
            // Crediting the player and any later notifications are handed to the shared handler
            // together with the result of the edit, so it can decide what to do if the status
            // update did not persist.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes,
                    systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard,
                                       Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The withdrawal amount is turned from internal units into hundredths: a usdtMoney
            // equal to 12.5 × PLAYER_MONEY_UNIT gives 1250 after rounding below.
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()) * 100;
            //创建参数
            Map<String, String> postMap = new HashedMap();
            postMap.put("sn", withdrawal.getOrderNo());
            postMap.put("amount", String.valueOf(Math.round(div)));
            postMap.put("channel", "country_loan_pakistan");
            postMap.put("uid", ballPayBehalf.getMerchantNo());
            postMap.put("notify_url", ballPayBehalf.getLocalCallback());
            postMap.put("payment_method", "BANK_CARD");
            postMap.put("real_name", bankCard.getCardName());
            postMap.put("account_no", bankCard.getCardNumber());
            // An areaType of -1 means the bank name is taken from the card's city field instead of
            // bankName.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                postMap.put("bank_name", bankCard.getCity());
            } else {
                postMap.put("bank_name", bankCard.getBankName());
            }
            //进行签名并生产签名数据
            String s = SignUtil.sortData(postMap, "");
            String sign = WowiSignUtil.createSign16(ballPayBehalf.getPaymentKey(), s);
            postMap.put("sign", sign);
            apiLog.info("AT请求代付数据：{}", postMap);
            // The caller's behalfMap receives the signed request, the raw response, and on network
            // errors a "timeout" flag, so the exchange can be recorded whatever the outcome.
            behalfMap.put("req", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            behalfMap.put("res", response);
            apiLog.info("AT请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoAt payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoAt.class);
            // When the gateway accepts the payout, the withdrawal moves to status 5, the behalf
            // channel and time are recorded, and any earlier failure remark is cleared; the final
            // result arrives later through behalfCallBack.
            if ("0".equals(payCallBackDto.getCode())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5) //上分中
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));// 成功!!!
            } else {
                // A rejection keeps the withdrawal's status and stores only the gateway message as
                // remarkFail.
                failMessage = String.valueOf(payCallBackDto.getMsg());
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(failMessage)
                        .build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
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
            failMessage = e.getMessage();
            behalfMap.put("res", e.getMessage());
            // Messages from unexpected errors are cut to 250 characters before being stored as
            // remarkFail.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(PayCallBackDtoAt payNotice) {
        apiLog.info("AT代付回调:{}", payNotice);
        // Only final statuses are acted on; "dealing" and "unknown" are intermediate and are
        // ignored so that a later final notice can still be processed.
        if ("dealing".equals(payNotice.getStatus()) || "unknown".equals(payNotice.getStatus())) {//这两个状态不处理，成功、失败才处理
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getSn());
        if (withdrawal == null) {
            return;
        }
        // Withdrawals at status 8 have been taken over by hand, so gateway notices no longer
        // change them.
        if (withdrawal.getStatus() == 8) { //如果本地状态是人工处理
            return;
        }
        // A balance-change row of type 12 for this order means the payout was already settled, so
        // later notices are ignored.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        //订单与支付不匹配不回调
        if (ballPayBehalf.getPayType2().intValue() != 48) {
            apiLog.info("AT代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null) {
            // 判断白名单地址是否正确
            if (!StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                    && !"null".equals(ballPayBehalf.getWhiteIp())
                    && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("AT代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        // The Redis key prefix is the same as the one payCallBack uses, so the two callbacks share
        // one lock space keyed by order number, with the same TTL rules as the deposit callback.
        String key = "player_pay_callback:" + payNotice.getSn();
        long o = redisUtil.getExpire(key);
        if (o >= -1L) {
            if (o == -1L) { //永久存储修改存储时间
                redisUtil.expire(key, 3L);
            }
            return;
        } else {
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return;
            }
        }

        // Status 4 is the success state written below; this check runs after the lock so that a
        // concurrent duplicate cannot pass it.
        if (withdrawal.getStatus().intValue() == 4) {
            apiLog.info("AT代付回调:重复回调");
            return;
        }
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // "success" maps to status 4 and "fail" to status 6; any other status leaves the record
        // unchanged.
        if ("success".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else if ("fail".equals(payNotice.getStatus())) {
            edit.setStatus(6);
        } else {
            return;
        }
        edit.setBehalfNo(payNotice.getSn());
        Boolean res = loggerWithdrawalService.edit(edit);
        // The post-payout steps run only when the update persisted and the result is success; a
        // failed payout just stores status 6 here.
        if (res && edit.getStatus().intValue() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player,
                    ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
