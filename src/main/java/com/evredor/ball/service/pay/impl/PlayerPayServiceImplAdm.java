/*
 * Builds MD5-signed requests to one payment gateway for player recharges and payouts, and applies
 * the gateway's asynchronous notices for both. getPayUrl creates a recharge record and uses
 * requestPayUrl to obtain a checkout URL. payCallBack screens a recharge notice through status,
 * order lookup, existing balance change, pay type 57, signature, IP whitelist and a Redis guard,
 * then marks the order paid and hands crediting to PlayerPayServiceImplXD.onIndSuccess.
 * behalfRequest submits a payout, and behalfCallBack applies its outcome and passes success to
 * BallPayBehalfServiceImpl.onWithdrawalSuccess. Both callbacks use the same Redis key prefix,
 * keyed by merchant order number.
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
import com.evredor.ball.bean.dto.api.idn.adm.PayCallBackDtoAdm;
import com.evredor.ball.bean.dto.api.idn.adm.PayParamBackDtoAdm;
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
import com.evredor.ball.service.pay.IPlayerPayServiceAdm;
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
public class PlayerPayServiceImplAdm implements IPlayerPayServiceAdm {
    /**
     * Every gateway request, response and callback in this class is written to the logger named
     * API_LOG, not to a class logger.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired PlayerServiceImpl playerService;
    @Autowired RedisUtil redisUtil;
    @Autowired
    BasePlayerService basePlayerService;
    @Autowired
    IBallLoggerRechargeService loggerRechargeService;

    @Autowired IBallSystemConfigService systemConfigService;
    @Autowired IBallPaymentManagementService paymentManagementService;
    @Autowired private WebSocketManager webSocketManager;
    @Autowired private IBallBalanceChangeService ballBalanceChangeService;
    @Autowired private IBallBankService ballBankService;

    @Autowired private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired private IBallPayBehalfService payBehalfService;

    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired IBallBankCardService bankCardService;
    @Autowired IBallPlayerReportService ballPlayerReportService;
    @Autowired IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Resource IBallVipService vipService;


    @Resource IBallLoggerCalendarService loggerCalendarService;

    @Resource private IBallWithdrawalRiskService ballWithdrawalRiskService;


    @Override
     public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The recharge record is built here, but it only reaches rechargeEditSuperName once a
        // usable URL comes back, so a failed gateway call leaves nothing behind through this path.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount is cut to whole units before sending: 150.75 becomes "150", and requestPayUrl
        // then appends ".00" to send "150.00".
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl turns every failure into an empty string, so a blank result covers
        // rejections, bad responses and exceptions alike.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map, with the single key UrlAddress, is stored on the recharge record and
        // returned to the client.
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
   }

    @Override
     public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The endpoint comes from the payment configuration's ustdServer field, not from a
        // constant.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("mch_id", paymentManagement.getMerchantNo());
            postMap.put("notify_url", paymentManagement.getUstdCallback());
            postMap.put("mch_order_no", payParam.getOrderNo());
            // The amount must already be a whole-number string, because ".00" is appended without
            // checking for an existing fraction.
            postMap.put("trade_amount", payParam.getAmount() + ".00");
            // The signature is the MD5 of SignUtil's sorted value string of the four fields,
            // followed by the merchant key. sign is added only afterwards, so it never signs
            // itself.
            String signSource = SignUtil.sortDataValue(postMap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signSource);
            postMap.put("sign", sign);

            apiLog.info("ADM请求支付数据：{},签名串:{}", postMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("ADM请求支付地址:{}", response);
            PayParamBackDtoAdm payParamBackDto = JsonUtil.fromJson(response, PayParamBackDtoAdm.class);
            // Any status other than the exact string "success" counts as failure, even if a URL is
            // present.
            if (!"success".equals(payParamBackDto.getStatus())) {
                return "";
            }
            String data = payParamBackDto.getPayUrl();
            if (StringUtils.isBlank(data)) {
                return "";
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
   }

    @Override
     public String payCallBack(PayCallBackDtoAdm payCallBackDto) {
        apiLog.info("ADM支付回调：{}", payCallBackDto);
        try {
            // Notices with any other order status are acknowledged and change nothing.
            if (!"order_success".equals(payCallBackDto.getOrderStatus())) {
                return "OK";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMchOrderNo());
            if (payOrder == null) {
                apiLog.info("ADM无法找到支付订单");
                return "OK";
            }
            // Recharge type 1 maps to balance change type 1, and every other type maps to 11. An
            // existing entry means the order was already credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(),
                 payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Only orders whose payment configuration has pay type 57 are handled here. Other
            // orders are answered "success" and left untouched.
            if (paymentManagement.getPayType() != 57) {
                apiLog.info("ADM订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The signature input is rebuilt from exactly these twelve notice fields, so sign and
            // extInfo are left out. Adding or removing a field changes the expected MD5.
            Map<String, Object> data = new HashMap<>();
            data.put("statusInfo", payCallBackDto.getStatusInfo());
            data.put("orderStatus", payCallBackDto.getOrderStatus());
            data.put("mchId", payCallBackDto.getMchId());
            data.put("mchOrderNo", payCallBackDto.getMchOrderNo());
            data.put("tradeAmount", payCallBackDto.getTradeAmount());
            data.put("oriAmount", payCallBackDto.getOriAmount());
            data.put("actAmount", payCallBackDto.getActAmount());
            data.put("orderTime", payCallBackDto.getOrderTime());
            data.put("orderNo", payCallBackDto.getOrderNo());
            data.put("merRetMsg", payCallBackDto.getMerRetMsg());
            data.put("trans_info", payCallBackDto.getTrans_info());
            data.put("payment", payCallBackDto.getPayment());
            String sortedData = SignUtil.sortDataValue(data);
            String expectedSign = PasswordUtil.genMd5(sortedData + paymentManagement.getPaymentKey());
            if (!expectedSign.equals(payCallBackDto.getSign())) {
                apiLog.info("ADM支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // The whitelist is skipped when it is blank or the literal "null". Otherwise it must
            // contain extInfo as a substring, and a failed check is acknowledged without effect.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                return "OK";
            }
            // short-lived redis key so that repeated callbacks for the same order are handled once
            String key = "player_pay_callback:" + payCallBackDto.getMchOrderNo();
            // A TTL of -1 or more means the key already exists, so the call returns. A key without
            // expiry (-1) is given 3 seconds so it cannot block the order forever.
            long ttl = redisUtil.getExpire(key);
            if (ttl >= -1) {
                if (ttl == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // Only an absent key reaches the increment. A result above 1 means another callback
            // created the key between the check and here, and the 5-second expiry lets the key
            // lapse on its own.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }

            // Status 2 (set below on success) and status 3 are final, so the record is not
            // rewritten.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The credited value is oriAmount, not actAmount or tradeAmount, scaled by
            // PLAYER_MONEY_UNIT into the stored money unit.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getOriAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            // The builder holds only id, status and moneyReal, so the edit changes those fields
            // and nothing else.
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result is passed along with the order, so the shared success handler
            // receives both the scaled amount and whether the status write succeeded.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            // Any exception is only printed, and the notice is still answered "OK" below.
            e.printStackTrace();
        }
        return "OK";
   }

    @Override
     public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The stored usdtMoney is divided by PLAYER_MONEY_UNIT and formatted to two decimals
            // to give trade_amount.
            Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            String divd = BigDecimalUtil.format2(div);
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("mch_id", ballPayBehalf.getMerchantNo());
            postMap.put("notify_url", ballPayBehalf.getLocalCallback());
            postMap.put("mch_order_no", withdrawal.getOrderNo());
            postMap.put("trade_amount", divd);
            postMap.put("customer_name", bankCard.getCardName());
            postMap.put("customer_account", bankCard.getCardNumber());

            // Cards with area type -1 are wallets whose name is kept in the city field. It is
            // upper-cased, so "dana" is sent as "DANA", and unlisted wallets are rejected before
            // any request.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                switch (bankCard.getCity().toUpperCase()) {
                    case "OVO":
                        postMap.put("customer_bank_id", "OVO");
                        break;
                    case "DANA":
                        postMap.put("customer_bank_id", "DANA");
                        break;
                    case "GOPAY":
                        postMap.put("customer_bank_id", "GOPAY");
                        break;
                    case "SHOPEEPAY":
                        postMap.put("customer_bank_id", "SHOPEEPAY");
                        break;
                    case "GOPAYDRIVER":
                        postMap.put("customer_bank_id", "GOPAYDRIVER");
                        break;
                    case "EG_WALLET":
                        postMap.put("customer_bank_id", "EG_WALLET");
                        break;
                    case "LINKAJA":
                        postMap.put("customer_bank_id", "LINKAJA");
                        break;
                    default:
                        return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf");
                }
            } else {
                // Bank cards are matched by bank name within the payout channel's area, and the
                // first match's bank code is sent. No match fails with message key e31.
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                postMap.put("customer_bank_id", bank.getBankCode());
            }
            // Payouts are signed the same way as recharges: sorted values plus the channel's
            // payment key, then MD5.
            String signSource = SignUtil.sortDataValue(postMap) + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(signSource);
            postMap.put("sign", sign);

            apiLog.info("ADM请求代付数据：{},签名:{}", postMap, sign);
            // The request is recorded in behalfMap before sending, so it survives a failed call.
            behalfMap.put("req", postMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            behalfMap.put("res", response);
            apiLog.info("ADM请求代付:{}:{}", response, withdrawal.getOrderNo());

            PayParamBackDtoAdm payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoAdm.class);
            // On acceptance the withdrawal moves to status 5 with the channel id and time, and its
            // final result comes later through behalfCallBack.
            if ("success".equals(payCallBackDto.getStatus())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }
            // On rejection only the gateway message is recorded, and the status stays as it was.
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMessage())).build());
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
            // The stored failure text is capped at 250 characters.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // This is reached only from the catch blocks, since every path through the try returns.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
     public void behalfCallBack(PayCallBackDtoAdm payNotice) {
        apiLog.info("ADM代付回调:{}", payNotice);
        // Created, in-process and withdrawing notices are intermediate and are ignored.
        if ("order_created".equals(payNotice.getOrderStatus()) || "order_in_process".equals(payNotice.getOrderStatus()) || "order_withdrawing".equals(payNotice.getOrderStatus())) {
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMchOrderNo());
        if (withdrawal == null) {
            return;
        }
        // Withdrawals in status 8 are never changed by a callback.
        if (withdrawal.getStatus() == 8) {
            return;
        }
        // A balance change of type 12 for this order means the payout was already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The stored payout channel must have payType2 57, or the notice is logged and dropped.
        if (ballPayBehalf.getPayType2() != 57) {
            apiLog.info("ADM代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        // This is the same whitelist rule as for recharges: skipped when blank or "null",
        // otherwise extInfo must appear within the list.
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("ADM代付,请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        // The same twelve-field signature as the recharge callback, here keyed with the payout
        // channel's payment key.
        Map<String, Object> data = new HashMap<>();
        data.put("statusInfo", payNotice.getStatusInfo());
        data.put("orderStatus", payNotice.getOrderStatus());
        data.put("mchId", payNotice.getMchId());
        data.put("mchOrderNo", payNotice.getMchOrderNo());
        data.put("tradeAmount", payNotice.getTradeAmount());
        data.put("oriAmount", payNotice.getOriAmount());
        data.put("actAmount", payNotice.getActAmount());
        data.put("orderTime", payNotice.getOrderTime());
        data.put("orderNo", payNotice.getOrderNo());
        data.put("merRetMsg", payNotice.getMerRetMsg());
        data.put("trans_info", payNotice.getTrans_info());
        data.put("payment", payNotice.getPayment());
        String sortedData = SignUtil.sortDataValue(data);
        String expectedSign = PasswordUtil.genMd5(sortedData + ballPayBehalf.getPaymentKey());
        if (!expectedSign.equals(payNotice.getSign())) {
            apiLog.info("ADM支付回调:签名失败", payNotice);
            return;
        }

        // short-lived redis key so that repeated callbacks for the same order are handled once
        String key = "player_pay_callback:" + payNotice.getMchOrderNo();
        // This is the same Redis guard as in payCallBack, using the same key prefix, so only the
        // first notice within the key's lifetime gets past here.
        long ttl = redisUtil.getExpire(key);
        if (ttl >= -1) {
            if (ttl == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 is the success state set below, so a later notice cannot rewrite it.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("ADM代付回调:重复回调");
            return;
        }
        // A partial edit carrying only id, operator "sys", time, status and gateway order number.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Success maps to 4 and failure (case-insensitive) to 6. Any other status returns before
        // writing.
        if ("order_success".equals(payNotice.getOrderStatus())) {
            edit.setStatus(4);
        } else if ("order_failed".equalsIgnoreCase(payNotice.getOrderStatus())) {
            edit.setStatus(6);
        } else {
            return;
        }
        // behalfNo stores the gateway's own order number, not the merchant order number.
        edit.setBehalfNo(payNotice.getOrderNo());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Only a successful write of status 4 triggers onWithdrawalSuccess with the player and
        // current system config. Status 6 is only recorded here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
