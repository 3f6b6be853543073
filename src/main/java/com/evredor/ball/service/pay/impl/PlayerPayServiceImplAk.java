/*
 * Connects players to one external payment gateway, logged as "AK", for both deposits and payouts.
 * For deposits, getPayUrl and getPayUrlSafe build a recharge record and call requestPayUrl, which
 * posts a signed form and returns the gateway's payment link. payCallBack later checks the
 * gateway's MD5-signed notice and credits the order, sending order numbers that start with "SAAK"
 * to safeRecharge instead. For payouts, behalfRequest submits a signed transfer and marks the
 * withdrawal, and behalfCallBack settles it. All callbacks share a Redis key
 * "player_pay_callback:<order number>" to drop concurrent or repeated notices, and each signature
 * is recomputed from fixed fields plus the configured payment key.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBank;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfResponse;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayResponse;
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
import com.evredor.ball.service.pay.IPlayerPayServiceAk;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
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
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplAk implements IPlayerPayServiceAk {
    /**
     * Named logger "API_LOG" that receives every outgoing request, gateway response and incoming
     * callback in this class.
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
    @Autowired
    RestHttpsUtil restHttpsUtil;
    @Resource
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Builds the recharge record, asks the gateway for a link, and saves the record through
     * rechargeEditSuperName only when a link comes back. A blank link returns code 103 with the
     * "rechargeUrlError" message. The amount is cut to an int before sending, so 99.9 goes out as
     * "99".
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The record is built before the gateway call, but this method saves it only on the
        // success branch, so a failed request leaves nothing stored here.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        } else {
            // The same map, keyed "UrlAddress", is both attached to the stored record and returned
            // to the client.
            Map map = new HashMap<>();
            map.put("UrlAddress", payUrl);
            build.setPayUrl(map);
            playerService.rechargeEditSuperName(currentUser,build);
            return BaseResponse.successWithData(map);
        }
    }

    /**
     * Same flow as getPayUrl, but for a safe-recharge record, which is stored with
     * loggerSafeRechargeService.insert once a link is obtained.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        // A non-null apiSwitch sends the order through WowiSignUtil.testRecharge first. A non-null
        // response from it is returned directly, and a null one falls through to the real gateway
        // request.
        if (someConfig.getApiSwitch() != null) {
            //测试环境下的处理
            BaseResponse map = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        } else {
            Map map = new HashMap<>();
            map.put("UrlAddress", payUrl);
            build.setPayUrl(map);
            loggerSafeRechargeService.insert(build);
            if (build.getId() != null) {
                return BaseResponse.successWithData(map);
            }
            return BaseResponse.successWithData(map);
        }
    }

    /**
     * Posts a form-encoded, MD5-signed order to the configured server URL and returns the
     * gateway's payInfo link. Every other outcome returns "", including a rejected order, a blank
     * link, or any exception from the network or JSON parsing, so callers only need to test for
     * blank.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            // order_date is the current server time, formatted to the second.
            String date = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("version", "1.0");
            data.add("mch_id",paymentManagement.getMerchantNo());
            data.add("notify_url", paymentManagement.getUstdCallback());
            data.add("mch_order_no",payParam.getOrderNo());
            data.add("pay_type",paymentManagement.getPaymentCode());
            // The string amount is sent as a Double, so "100" is sent as 100.0.
            data.add("trade_amount",Double.valueOf(payParam.getAmount()));
            data.add("order_date",date);
            data.add("goods_name",paymentManagement.getGoodsName());
            data.add("payer_name","tomcat");
            data.add("payer_phone","1234543221");
            // The signature covers only the fields added so far, so "sign" and "sign_type", which
            // are added afterwards, are not part of the signed string. toSingleValueMap takes the
            // first value of each key.
            String s = SignUtil.sortData(data.toSingleValueMap());
            apiLog.info("AK请求签名数据：{}", s);
            s += "&key=" + paymentManagement.getPaymentKey();
            // The digest is the lower-case MD5 of the sortData string followed by "&key=" and the
            // merchant payment key.
            String sign = PasswordUtil.genMd5(s).toLowerCase();
            data.add("sign", sign);
            data.add("sign_type", "MD5");
            apiLog.info("AK请求支付数据：{}", data.toSingleValueMap());

            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("AK请求支付响应:{}", response);
            SunPayResponse payCallBackDto = JsonUtil.fromJson(response, SunPayResponse.class);
            // Both checks must pass: respCode must be "SUCCESS" and tradeResult must be "1".
            // Failing either one yields "".
            if (!"SUCCESS".equals(payCallBackDto.getRespCode()) || !"1".equals(payCallBackDto.getTradeResult())) {
                return "";
            }
            String payUrl = payCallBackDto.getPayInfo();
            apiLog.info("AK请求支付成功:{}", payUrl);
            if (StringUtils.isBlank(payUrl)) {
                return "";
            }
            return payUrl;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Handles a deposit notice and returns the text the gateway receives as the reply. Checks run
     * in this order: trade result, "SAAK" routing, known order, existing balance change, matching
     * channel, signature, IP whitelist, Redis lock, order status. Only after all of them pass is
     * the order marked paid. Any exception is swallowed and answered with "OK".
     */
    @Override
    public String payCallBack(SunPayCallBack payNotice) {
        apiLog.info("AK支付回调：{}", payNotice);
        try {
            // A notice whose tradeResult is not "1" is acknowledged without touching any order.
            if (!"1".equals(payNotice.getTradeResult())) {
                return "OK";
            }

            // Order numbers with the "SAAK" prefix belong to safe-recharge records and take the
            // separate path.
            if (payNotice.getMchOrderNo().startsWith("SAAK")) {
                return safeRecharge(payNotice);
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMchOrderNo());
            if (payOrder == null) {
                return "success";
            }
            // An existing balance change for this order means it was already credited, so the
            // notice is ignored. The lookup type is 1 when the order type is 1, and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Orders whose payment configuration has a payType other than 52 are logged as
            // mismatched and ignored, so this handler never credits orders made through another
            // channel.
            if (paymentManagement.getPayType() != 52) {
                apiLog.info("AK订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // Exactly these seven notice fields are signed. The notice's sign and ext values are
            // excluded, and the key is appended the same way as in requestPayUrl.
            Map<String, Object> data = new HashMap<>();
            data.put("tradeResult", payNotice.getTradeResult());
            data.put("mchId", payNotice.getMchId());
            data.put("mchOrderNo", payNotice.getMchOrderNo());
            data.put("oriAmount", payNotice.getOriAmount());
            data.put("amount", payNotice.getAmount());
            data.put("orderDate", payNotice.getOrderDate());
            data.put("orderNo", payNotice.getOrderNo());
            String s = SignUtil.sortData(data);
            s += "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toLowerCase();

            if (sign.equals(payNotice.getSign())) {
                // A whitelist is enforced only when whiteIp is non-blank and is not the literal
                // text "null". In that case the notice's ext value must appear as a substring of
                // whiteIp.
                if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                    if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                        return "success";
                    }
                }
                // If the key already exists, another callback for this order is being handled, so
                // this one exits. A key reported with -1 is given a 3-second expiry so it cannot
                // block the order indefinitely.
                String key = "player_pay_callback:" + payNotice.getMchOrderNo();
                long expire = redisUtil.getExpire(key);
                if (expire >= -1) {
                    if (expire == -1) {
                        redisUtil.expire(key, 3);
                    }
                    return "success";
                }
                // Only the caller that raises the counter to 1 goes on. The 5-second expiry
                // releases the lock afterwards.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if (incr > 1) {
                    return "success";
                }
                // Orders already in status 2, which this method writes, or in status 3 are left
                // unchanged.
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                    return "success";
                }

                // The gateway's actual amount, not oriAmount, is scaled by PLAYER_MONEY_UNIT and
                // truncated by longValue before being stored as moneyReal.
                Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                // The rest of the success handling is delegated to onIndSuccess, which receives
                // the edit and whether it was saved.
                PlayerPayServiceImplXD.onIndSuccess(
                        payOrder, paymentManagement, mul, edit, editRes,
                        systemConfigService, loggerRechargeService,
                        webSocketManager, apiLog
                );

                return "OK";
            } else {
                apiLog.info("AK支付回调:签名失败", payNotice);
                return "success";
            }
        } catch (Exception e) {
            // Exceptions are still answered with "OK", so the gateway receives a normal reply even
            // when processing failed.
            e.printStackTrace();
            return "OK";
        }
    }


    /**
     * SAAK 订单的充值回调处理
     */
    private String safeRecharge(SunPayCallBack payNotice) throws ParseException, IOException, ToBalanceNotEnoughException {
        // Mirrors payCallBack for safe-recharge orders. Duplicates are detected through a
        // safe-change entry of type 1, and the same channel, signature, whitelist, Redis and
        // status checks follow. The reply is always "success", and exceptions propagate to
        // payCallBack.
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getMchOrderNo());
        if (payOrder == null) {
            return "success";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "success";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 52) {
            apiLog.info("AK订单支付与回调不匹配{}", payOrder);
            return "success";
        }

        Map<String, Object> data = new HashMap<>();
        data.put("tradeResult", payNotice.getTradeResult());
        data.put("mchId", payNotice.getMchId());
        data.put("mchOrderNo", payNotice.getMchOrderNo());
        data.put("oriAmount", payNotice.getOriAmount());
        data.put("amount", payNotice.getAmount());
        data.put("orderDate", payNotice.getOrderDate());
        data.put("orderNo", payNotice.getOrderNo());
        String s = SignUtil.sortData(data);
        s += "&key=" + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(s).toLowerCase();
        if (sign.equals(payNotice.getSign())) {
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                    return "success";
                }
            }
            String key = "player_pay_callback:" + payNotice.getMchOrderNo();
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }

            // The raw amount string from the notice is passed on as moneyParam, and editRe handles
            // the update from there.
            payOrder.setMoneyParam(payNotice.getAmount());
            loggerSafeRechargeService.editRe(payOrder);

            return "success";
        } else {
            apiLog.info("AK支付回调:签名失败", payNotice);
            return "success";
        }
    }


    /**
     * Submits a payout for a withdrawal. The caller's behalfMap receives the request under "req"
     * and the response or error text under "res", plus "timeout"=1 on network failures. A
     * "SUCCESS" reply moves the withdrawal to status 5 with the behalf id and time. Any other
     * reply only records the gateway's errorMsg.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            String date = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();

            // The transfer amount is usdtMoney divided by PLAYER_MONEY_UNIT, then formatted as
            // text.
            String div = BigDecimalUtil.formatNumber(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT));
            payMap.add("mch_id", ballPayBehalf.getMerchantNo());
            payMap.add("mch_transferId", withdrawal.getOrderNo());
            payMap.add("transfer_amount", div);
            payMap.add("apply_date", date);
            payMap.add("receive_name", bankCard.getCardName());
            // The passed bankCard object itself is changed: a number starting with "20" loses its
            // first digit, so "2012345" becomes "012345".
            if (bankCard.getCardNumber().startsWith("20")) {
                bankCard.setCardNumber(bankCard.getCardNumber().substring(1));
            }
            payMap.add("receive_account", bankCard.getCardNumber());
            payMap.add("back_url", ballPayBehalf.getLocalCallback());
            // Cards with areaType -1 use the fixed bank code "EGP100". Other cards look up their
            // bank by the behalf's areaId and the card's bank name, taking the first match. With
            // no match, the method returns code 103 "e31" before anything is sent.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                payMap.add("bank_code", "EGP100");
            } else {
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                payMap.add("bank_code", bank.getBankCode());
            }
            // As in requestPayUrl, the signature covers every field added before "sign" and
            // "sign_type".
            String s = SignUtil.sortData(payMap.toSingleValueMap());
            s += "&key=" + ballPayBehalf.getPaymentKey();
            payMap.add("sign", PasswordUtil.genMd5(s).toLowerCase());
            payMap.add("sign_type", "MD5");
            apiLog.info("AK请求代付数据：{}", payMap);
            // The request is recorded before the POST, so the caller keeps it even if the call
            // throws.
            behalfMap.put("req", payMap);
            String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
            behalfMap.put("res", response);
            apiLog.info("AK请求代付:{}:{}", response, withdrawal.getOrderNo());
            SunBehalfResponse payCallBackDto = JsonUtil.fromJson(response, SunBehalfResponse.class);
            if ("SUCCESS".equals(payCallBackDto.getRespCode())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("")
                        .behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(String.valueOf(payCallBackDto.getErrorMsg()))
                    .build());
            // The failure message is the string form of the whole response object.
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
            failMessage = String.valueOf(e.getMessage());
            behalfMap.put("res", e.getMessage());
            // Long messages are cut to 250 characters before being stored, so a 300-character
            // error keeps its first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }
        // Reached only from the catch blocks. failMessage holds the exception message, which may
        // be null.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(SunBehalfCallBack payNotice) {
        apiLog.info("AK代付回调:{}", payNotice);
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerTransferId());
        if (withdrawal == null) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        // The behalf record is found through the id that behalfRequest stored on the withdrawal.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf.getPayType2() != 52) {
            apiLog.info("AK代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        // Whitelist rules match payCallBack: enforced only for a non-blank value other than
        // "null", with ext matched as a substring.
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExt())) {
                apiLog.info("AK代付,请求IP限制:{}", payNotice.getExt());
                return;
            }
        }


        // Exactly these eight notice fields are signed, with the behalf's payment key appended.
        Map<String, Object> data = new HashMap<>();
        data.put("tradeResult", payNotice.getTradeResult());
        data.put("merTransferId", payNotice.getMerTransferId());
        data.put("merNo", payNotice.getMerNo());
        data.put("tradeNo", payNotice.getTradeNo());
        data.put("transferAmount", payNotice.getTransferAmount());
        data.put("applyDate", payNotice.getApplyDate());
        data.put("version", payNotice.getVersion());
        data.put("respCode", payNotice.getRespCode());
        String s = SignUtil.sortData(data);
        s += "&key=" + ballPayBehalf.getPaymentKey();
        String sign = PasswordUtil.genMd5(s).toLowerCase();
        if (sign.equals(payNotice.getSign())) {

            // This uses the same key prefix and lock rules as the deposit callbacks, keyed by the
            // merchant transfer id.
            String key = "player_pay_callback:" + payNotice.getMerTransferId();
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return;
            }
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return;
            }


            if (withdrawal.getStatus() == 4) {
                apiLog.info("AK代付回调:重复回调");
                return;
            }

            BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
            edit.setOker("sys");
            edit.setUpdatedAt(System.currentTimeMillis());
            // tradeResult "1" maps to status 4 and "2" maps to status 6. Any other value returns
            // without editing, and the Redis key simply expires.
            if ("1".equals(payNotice.getTradeResult())) {
                edit.setStatus(4);
            } else if ("2".equals(payNotice.getTradeResult())) {
                edit.setStatus(6);
            } else {
                return;
            }

            // The gateway's trade number is stored as behalfNo with either status.
            edit.setBehalfNo(payNotice.getTradeNo());
            Boolean res = loggerWithdrawalService.edit(edit);
            // Success processing runs only when the edit was saved and the new status is 4. It
            // receives the player and the current system configuration.
            if (res && edit.getStatus() == 4) {
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,ballWithdrawalRiskService);
            }


        } else {
            apiLog.info("AK代付回调:签名失败", payNotice);
        }
    }

}
