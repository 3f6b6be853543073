/*
 * Talks to the "PN" gateway for IDR deposits and bank payouts, and processes the gateway's
 * notifications for both. Outgoing requests are built as parameter maps, signed with the MD5 of
 * SignUtil.sortData output followed by the channel key, posted as JSON, and parsed into response
 * DTOs. The two callbacks check for prior balance changes, channel pay type, signature and IP
 * whitelist, then take a short Redis guard before updating the recharge or withdrawal record. They
 * then hand off to shared success routines in other services. behalfRequest stamps the behalfId
 * that behalfCallBack later uses to find the channel, so the request must precede its callback.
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
import com.evredor.ball.bean.dto.api.idn.pn.BehalfCallBackDtoPn;
import com.evredor.ball.bean.dto.api.idn.pn.BehalfParamBackDtoPn;
import com.evredor.ball.bean.dto.api.idn.pn.PayCallBackDtoPn;
import com.evredor.ball.bean.dto.api.idn.pn.PayParamBackDtoPn;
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
import com.evredor.ball.service.pay.IPlayerPayServicePn;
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
public class PlayerPayServiceImplPn implements IPlayerPayServicePn {

    /**
     * All gateway requests, responses and callback decisions go to the logger named "API_LOG"
     * rather than this class's own logger.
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
        // The recharge record is built first but is passed to rechargeEditSuperName only after a
        // non-blank URL comes back. The amount sent is truncated by intValue, so 150000.75 goes
        // out as "150000".
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same map is attached to the record and returned to the client, so both see the URL
        // under the key "UrlAddress".
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);

        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The endpoint comes from the payment config's getUstdServer, and the return address from
        // getUstdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> postMap = new HashMap<>();
            postMap.put("mer_no", paymentManagement.getMerchantNo());
            postMap.put("order_no", payParam.getOrderNo());
            postMap.put("order_amount", payParam.getAmount());
            postMap.put("payname", "testpayer");
            postMap.put("payemail", "testpayer@mail.example");
            postMap.put("payphone", "123456789");
            postMap.put("currency", "IDR");
            postMap.put("paytypecode", paymentManagement.getPaymentCode());
            postMap.put("method", "trade.create");
            postMap.put("returnurl", paymentManagement.getUstdCallback());
            // The signature input is the sorted parameter string with the key appended directly.
            // "sign" is added only afterwards, so it never signs itself; moving the put above this
            // line would change every signature.
            String s = SignUtil.sortData(postMap) + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);

            postMap.put("sign", sign);
            apiLog.info("PN请求支付数据：{}", postMap);

            // The map is sent as a JSON body with no extra headers.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            apiLog.info("PN请求支付地址:{}", response);
            //解析参数
            PayParamBackDtoPn payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoPn.class);
            // Any status other than exactly "success", including a null one, yields "", which
            // getPayUrl turns into error 103. Parse and network exceptions also end in "" through
            // the catch.
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "";
            }

            // order_data carries the URL handed back to the player.
            String data = payCallBackDto.getOrder_data();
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
    public String payCallBack(PayCallBackDtoPn payCallBackDto) {
        apiLog.info("PN支付回调：{}", payCallBackDto);
        try {
            // Non-success notifications are acknowledged with "OK" and leave the order untouched.
            if (!"success".equals(payCallBackDto.getStatus())) {
                return "OK";
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrder_no());
            if (payOrder == null) {
                apiLog.info("PN无法找到支付订单");
                return "OK";
            }

            // The balance-change code is 1 for recharge type 1 and 11 for every other type. An
            // existing entry for this order and player means it was already credited, so it
            // returns before any signature work.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }


            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            //校验支付类型
            if (paymentManagement.getPayType() != 55) {
                apiLog.info("PN订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The signature covers exactly these six fields. sign and extInfo are excluded, and
            // the key is appended after the sorted string, the same scheme as requestPayUrl.
            Map<String, Object> data = new HashMap();
            data.put("mer_no", payCallBackDto.getMer_no());
            data.put("order_no", payCallBackDto.getOrder_no());
            data.put("paytypecode", payCallBackDto.getPaytypecode());
            data.put("order_amount", payCallBackDto.getOrder_amount());
            data.put("order_realityamount", payCallBackDto.getOrder_realityamount());
            data.put("status", payCallBackDto.getStatus());
            String s = SignUtil.sortData(data);
            String s2 = PasswordUtil.genMd5(s + paymentManagement.getPaymentKey());

            if (!s2.equals(payCallBackDto.getSign())) {
                apiLog.info("PN支付回调:签名失败", payCallBackDto);
                return "success";
            }

            //ip限制
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp())
                    && !"null".equals(paymentManagement.getWhiteIp())
                    && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                // The whitelist check is skipped when it is blank or the literal text "null".
                // Otherwise extInfo must appear in the whitelist string as a substring, or the
                // callback is dropped with "OK".
                return "OK";
            }
            // This key is shared with behalfCallBack and depends only on the order number, so a
            // deposit and a payout with the same order number share one guard.
            String key = "player_pay_callback:" + payCallBackDto.getOrder_no();
            long expireTime = redisUtil.getExpire(key);
            // By Redis TTL rules, -2 means the key is absent and -1 means it exists without
            // expiry. Any existing key stops this call. A key left without expiry gets 3 seconds
            // so it cannot block the order forever.
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }
            // Two callers can both pass the TTL check, but incr is atomic, so only the one that
            // sees 1 goes on. The 5-second expiry then lets a later retry through.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }

            //重复回调判断
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                // Statuses 2 and 3 are treated as already settled. This is checked after taking
                // the guard, on the record loaded at the start of the call.
                return "OK";
            }

            //回调实际到账金额
            Double money = Double.parseDouble(payCallBackDto.getOrder_realityamount());
            // The credited amount is order_realityamount, not order_amount, multiplied by
            // PLAYER_MONEY_UNIT. longValue then drops any fraction, so 50000.5 with a unit of U is
            // stored as the truncated long of 50000.5·U.
            Double mul = BigDecimalUtil.mul(money,BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();

            // The edit sets status 2 and moneyReal. Its boolean result goes to
            // PlayerPayServiceImplXD.onIndSuccess together with the converted amount, so the
            // follow-up work sees whether the update succeeded.
            boolean editRes = loggerRechargeService.edit(edit);
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement,mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions anywhere in the callback are printed and still answered with "OK".
        return "OK";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        // failMessage stays null on the normal return paths and is filled only in the catch
        // blocks.
        String failMessage = null;
        try {
            //基础参数
            Double divd = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            Map<String, Object> postMap = new HashMap();
            postMap.put("mer_no", ballPayBehalf.getMerchantNo());
            postMap.put("order_no", withdrawal.getOrderNo());
            postMap.put("method", "fund.apply");
            postMap.put("order_amount", divd.toString());
            postMap.put("currency", "IDR");
            postMap.put("acc_name", bankCard.getCardName());
            postMap.put("acc_no", bankCard.getCardNumber());
            postMap.put("returnurl", ballPayBehalf.getLocalCallback());
            //获取银行编码
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                // A card with areaType -1 carries its bank code in the city field, so no bank
                // lookup is done.
                postMap.put("acc_code", bankCard.getCity());
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                // Other cards are matched by bank name within the payout channel's area, and the
                // first match supplies the code. No match ends the request with e31 before
                // anything is signed or sent.
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }

                BallBank bank = banks.get(0);
                postMap.put("acc_code", bank.getBankCode());
            }

            // Signing follows the same rule as requestPayUrl: sorted parameters plus key, with
            // sign added last.
            String s = SignUtil.sortData(postMap) + ballPayBehalf.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            postMap.put("sign", sign);

            apiLog.info("PN请求代付数据：{}", postMap);
            // behalfMap belongs to the caller and collects the signed request, the raw response or
            // error text, and a timeout flag.
            behalfMap.put("req", postMap);


            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(postMap));
            behalfMap.put("res", response);
            apiLog.info("PN请求代付:{}:{}", response, withdrawal.getOrderNo());

            //解析参数
            BehalfParamBackDtoPn payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoPn.class);
            if ("success".equals(payCallBackDto.getStatus())) {
                // On acceptance the withdrawal moves to status 5, keeps its usdtMoney and
                // usdtRate, clears remarkFail, and records behalfId and the current time.
                // behalfCallBack later looks up the channel by that behalfId.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // On rejection only remarkFail is set, from status_mes; the withdrawal status is
                // left as it was. The response message is the DTO's string form.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getStatus_mes())).build());

                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // Connection failures and timeouts set timeout to 1 in behalfMap and do not edit the
            // withdrawal record.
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

            // Only the generic exception path saves the message to remarkFail, cut to at most 250
            // characters.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }

        // This line is reached only after one of the catch blocks, because both successful
        // outcomes return earlier.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoPn payNotice) {
        // "waiting" notifications return before any logging or lookup.
        if ("waiting".equals(payNotice.getResult())) {
            return;
        }

        apiLog.info("PN代付回调:{}", payNotice);

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrder_no());
        if (withdrawal == null) {
            return;
        }

        // Withdrawals in status 8 are left alone.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        // Code 12 marks the balance change written for a payout; if one exists, the payout was
        // already settled.
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The channel found through the withdrawal's behalfId must have pay type 2 equal to 55, or
        // the notice is ignored.
        if (ballPayBehalf.getPayType2() != 55) {
            apiLog.info("PN代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        //ip白名单验证
        if (ballPayBehalf != null
                && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                && !"null".equals(ballPayBehalf.getWhiteIp())
                && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            // The whitelist is handled as in payCallBack: skipped when blank or "null", otherwise
            // extInfo must be a substring of it.
            apiLog.info("PN代付,请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        // The payout signature covers these eight fields, with the key appended after the sorted
        // string.
        Map<String, Object> data = new HashMap();
        data.put("mer_no", payNotice.getMer_no());
        data.put("order_no", payNotice.getOrder_no());
        data.put("order_amount", payNotice.getOrder_amount());
        data.put("order_realityamount", payNotice.getOrder_realityamount());
        data.put("currency", payNotice.getCurrency());
        data.put("result", payNotice.getResult());
        data.put("result_mes", payNotice.getResult_mes());
        data.put("sys_no", payNotice.getSys_no());
        String s = SignUtil.sortData(data) + ballPayBehalf.getPaymentKey();
        String s2 = PasswordUtil.genMd5(s);

        if (!s2.equals(payNotice.getSign())) {
            apiLog.info("PN支付回调:签名失败", payNotice);
            return;
        }

        //并发控制
        String key = "player_pay_callback:" + payNotice.getOrder_no();
        // This uses the same key prefix and TTL, incr and expiry guard as payCallBack, so only one
        // notice per order number proceeds within the window.
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        // Status 4 means already paid out. It is checked after the guard so a repeated success
        // notice cannot run the payout side effects twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("PN代付回调:重复回调");
            return;
        }

        // The edit object carries only the id and the fields set below, marks the operator as
        // "sys" and stamps the current time.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Anything other than "success" at this point (since "waiting" returned earlier) marks the
        // withdrawal failed with status 6.
        if ("success".equals(payNotice.getResult())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // The gateway's sys_no is stored as behalfNo in both outcomes.
        edit.setBehalfNo(payNotice.getSys_no());

        Boolean res = loggerWithdrawalService.edit(edit);
        //提款成功
        if (res) {
            // Success side effects run only when the update returned true and the new status is 4;
            // a status 6 result changes only the record.
            if (edit.getStatus() == 4) {
                // The player is loaded fresh and passed with the config and services to
                // onWithdrawalSuccess, which performs the remaining success handling.
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player,
                        ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService,
                        ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
            }
        }

    }
}
