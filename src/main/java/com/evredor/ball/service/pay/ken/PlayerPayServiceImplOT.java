/*
 * Connects players to the OT payment gateway for deposits and bank payouts, and handles the
 * gateway's later notices for both. A deposit request builds an MD5-signed JSON body, posts it,
 * and returns the h5Url from the reply. The normal path stores a recharge log through the player
 * service; the safe path inserts a safe-recharge log instead. Before any record changes, each
 * callback checks that the stored channel has pay type 85, rebuilds the same
 * merchantId/merchantOrderId/amount/appSecret signature and checks the channel's IP whitelist
 * against extInfo. It then takes a short Redis counter lock keyed by order number.
 */
package com.evredor.ball.service.pay.ken;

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
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.api.ken.ot.BehalfCallBackDtoOT;
import com.evredor.ball.bean.dto.api.ken.ot.PayCallBackDtoOT;
import com.evredor.ball.bean.dto.api.ken.ot.PayParamBackDtoOT;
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
import com.evredor.ball.service.admin.IBallWalletService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.impl.PlayerPayServiceImplXD;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * Spring singleton that keeps no per-request fields. All state lives in the injected services and
 * Redis, so calls for different orders can run at the same time.
 */
@Service
public class PlayerPayServiceImplOT implements IPlayerPayServiceOT {

    /**
     * Writes to the shared logger named API_LOG rather than a class logger, so gateway requests,
     * replies and callbacks all land in that one log.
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
    IBallLoggerSafeRechargeService loggerSafeRechargeService;

    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;

    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Autowired
    RestHttpsUtil restHttpsUtil;

    @Resource
    IBallWalletService ballWalletService;
    @Resource
    IBallBankCardService ballBankCardService;

    /**
     * Builds the recharge log first but saves it only after a non-blank pay URL comes back, so a
     * failed gateway request leaves no record. The amount is cut to whole units: a money of 99.7
     * is sent as "99" and then reformatted by format2 before signing.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        //充值记录
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // The log is saved with the URL map attached, and that same map goes back to the caller
        // under the UrlAddress key.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When the API switch is set, testRecharge may answer the request itself. A null result
        // falls through to the real gateway call.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId)
                .amount(String.valueOf(money.intValue()))
                .build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // A null id after insert counts as a failed write, so the caller gets the URL error even
        // though the gateway already issued a URL.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }

    /**
     * 请求支付地址
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The deposit endpoint comes from the channel's ustdServer field and the notify target
        // from ustdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, String> payMap = new LinkedHashMap<>();
            // The amount is reformatted once, and that one string goes into both the body and the
            // signature, so the two always match. A non-numeric amount throws and ends as an empty
            // result.
            String mul = BigDecimalUtil.format2(Double.parseDouble(payParam.getAmount()));
            //打包数据
            payMap.put("merchantId", paymentManagement.getMerchantNo());
            payMap.put("merchantOrderId", payParam.getOrderNo());
            payMap.put("amount", mul);
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            payMap.put("paymentType", "4");

            payMap.put("email", "payer@mail.example");
            // Only merchantId, merchantOrderId and amount are signed, with the channel payment key
            // appended as appSecret. notifyUrl, paymentType and email are sent unsigned. The
            // callbacks rebuild this exact string to check notices.
            String sign = PasswordUtil.genMd5("merchantId=" + paymentManagement.getMerchantNo() +
                    "&merchantOrderId=" + payParam.getOrderNo() +
                    "&amount=" + mul + "&appSecret=" + paymentManagement.getPaymentKey());

            payMap.put("sign", sign);
            apiLog.info("OT请求支付数据：{},签名串:{}", payMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("OT请求支付地址:{}", response);
            PayParamBackDtoOT payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOT.class);
            // A non-zero code, a missing or blank h5Url, or any exception yields an empty string,
            // which both callers turn into the rechargeUrlError response.
            if (payCallBackDto.getCode() != 0) {
                return "";
            }
            Map<String, Object> dmap = payCallBackDto.getData();
            Object payUrl = dmap.get("h5Url");
            if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
                return "";
            }
            return payUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 支付回调
     */
    @Override
    public String payCallBack(PayCallBackDtoOT payCallBackDto) {
        apiLog.info("OT支付回调：{}:{}", payCallBackDto);
        try {
            // Only status 1 is credited. Every other status is acknowledged with OK and changes
            // nothing.
            if (!"1".equals(payCallBackDto.getStatus())) {
                return "OK";
            }
            // Order numbers with the SAKOT prefix belong to safe recharges and are settled against
            // the safe-recharge log instead.
            if (payCallBackDto.getMerchantOrderId().startsWith("SAKOT")) {
                return safeRecharge(payCallBackDto);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderId());
            if (payOrder == null) {
                apiLog.info("OT无法找到支付订单");
                return "OK";
            }

            // A balance change already stored for this order means it was credited, so the notice
            // is dropped. The type is 1 for recharge type 1 and 11 for any other type.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11,
                    payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

            // Pay type 85 ties the stored order to this gateway. An order made through another
            // channel is answered with success but left untouched.
            if (paymentManagement.getPayType() != 85) {
                apiLog.info("OT订单支付与回调不匹配{}", payOrder);
                return  "success";
            }
            //md5签名
            String sign = PasswordUtil.genMd5("merchantId=" + payCallBackDto.getMerchantId() +
                    "&merchantOrderId=" + payCallBackDto.getMerchantOrderId() +
                    "&amount=" + payCallBackDto.getAmount() + "&appSecret=" + paymentManagement.getPaymentKey());

            // A notice whose sign differs from the rebuilt one is ignored. Because amount is taken
            // from the notice, it must equal exactly what the gateway signed.
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("OT支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // A blank whitelist or the literal text null lets every notice through. Otherwise
            // extInfo must appear as a substring of the whitelist.
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())
                    || paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderId();
                // Per-order Redis guard: an expiry of -1 or more means the key already exists, and
                // a key with no expiry (-1) is given one of 3 so it cannot block the order for
                // good. Otherwise incr claims the key with expiry 5, and any caller whose count is
                // above 1 lost the race and stops.
                long o = redisUtil.getExpire(key);
                if (o >= -1L) {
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
                // Status 2 or 3 means the order is already final, so a late notice that arrives
                // after the lock expires cannot credit it twice.
                if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                    return "OK";
                }
                //到账金额
                Double mul = BigDecimalUtil.mul(Double.parseDouble(boundedPayAmount(payCallBackDto.getPayAmount(), payCallBackDto.getAmount())), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                BallLoggerRecharge edit = BallLoggerRecharge.builder()
                        .id(payOrder.getId())
                        .status(2)
                        .moneyReal(mul.longValue())
                        .build();
                boolean editRes = loggerRechargeService.edit(edit);
                // The shared success handler takes the edit result and the edited record and
                // carries on from the status change, using this class's services and log.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService,
                        loggerRechargeService, webSocketManager, apiLog);
            }
        } catch (Exception e) {
            // Exceptions are only printed, and the method still returns OK, so the gateway gets
            // the same reply as for a success.
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * Follows the main callback for safe recharges: duplicate check against safe changes of type
     * 1, the pay type 85 check, signature, whitelist and the same Redis guard. It then records the
     * capped amount and passes the order to editRe. Exceptions rise to payCallBack, which prints
     * them and still answers OK.
     */
    private String safeRecharge(PayCallBackDtoOT payCallBackDto) throws Exception {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderId());
        if (payOrder == null) {
            apiLog.info("OT无法找到支付订单");
            return "OK";
        }

        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1,
                payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "OK";
        }

        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());

        if (paymentManagement.getPayType() != 85) {
            apiLog.info("OT订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        //md5签名
        String sign = PasswordUtil.genMd5("merchantId=" + payCallBackDto.getMerchantId() +
                "&merchantOrderId=" + payCallBackDto.getMerchantOrderId() +
                "&amount=" + payCallBackDto.getAmount() + "&appSecret=" + paymentManagement.getPaymentKey());

        if (!sign.equals(payCallBackDto.getSign())) {
            apiLog.info("OT支付回调:签名失败", payCallBackDto);
            return "success";
        }
        if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())
                || paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            String key = "player_pay_callback:" + payCallBackDto.getMerchantOrderId();
            long o = redisUtil.getExpire(key);
            if (o >= -1L) {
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
            // moneyParam keeps the capped paid amount as the gateway's own string, not scaled by
            // PLAYER_MONEY_UNIT as on the main path.
            payOrder.setMoneyParam(boundedPayAmount(payCallBackDto.getPayAmount(), payCallBackDto.getAmount()));//二充实际到账
            loggerSafeRechargeService.editRe(payOrder);
        }

        return "OK";
    }

    /**
     * 实际到账金额不超过签名中的订单金额
     */
    private static String boundedPayAmount(String payAmount, Object amount) {
        // Both values must parse as doubles, or a NumberFormatException reaches the caller.
        // Example: payAmount "120.00" with amount 100 returns "100"; payAmount "80" returns "80"
        // with its original text.
        double paid = Double.parseDouble(payAmount);
        double signed = Double.parseDouble(String.valueOf(amount));
        return paid > signed ? String.valueOf(amount) : payAmount;
    }

    /**
     * @param ballPayBehalf 代付配置信息
     * @param withdrawal    提现订单
     * @param bankCard      代付银行卡信息
     * @param behalfMap     代付返回信息
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // behalfMap is filled in for the caller: res holds the raw reply or the exception message,
        // and timeout is set to 1 only on connection or socket timeouts.
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // usdtMoney is held in player units. Dividing by PLAYER_MONEY_UNIT and applying
            // format2 gives the decimal string used in both the body and the signature.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
            Map<String, Object> payMap = new LinkedHashMap<>();
            //打包参数数据
            payMap.put("merchantId", ballPayBehalf.getMerchantNo());
            payMap.put("merchantOrderId", withdrawal.getOrderNo());
            payMap.put("amount", div);
            // The timestamp is sent but left out of the signature.
            payMap.put("timestamp", System.currentTimeMillis());
            //签名
            String sign = PasswordUtil.genMd5("merchantId=" + ballPayBehalf.getMerchantNo() +
                    "&merchantOrderId=" + withdrawal.getOrderNo() +
                    "&amount=" + div + "&appSecret=" + ballPayBehalf.getPaymentKey());
            payMap.put("sign", sign);
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());

            //收款人银行账户信息
            Map<String, Object> fundAccount = new HashMap<>();
            Map<String, String> bankAccount = new HashMap<>();
            Map<String, String> contact = new HashMap<>();
            contact.put("name", bankCard.getCardName());
            //判断是否是MPESA代付, -1为mpesa
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                fundAccount.put("accountType", "mpesa");
            } else {
                //根据银行名称查询代付银行信息
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                // No bank match returns the e31 error before any request goes out and leaves the
                // withdrawal unchanged.
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103,
                            ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                fundAccount.put("accountType", "bank_account");
                bankAccount.put("bankCode", bank.getBankCode());
                bankAccount.put("name", bank.getBankCname());
            }
            // The card number is always sent, and contact carries only the card holder's name.
            bankAccount.put("accountNumber", bankCard.getCardNumber());
            fundAccount.put("contact", contact);
            fundAccount.put("bankAccount", bankAccount);
            payMap.put("fundAccount", fundAccount);
            //代付
            apiLog.info("OT请求代付数据：{},签名:{}", payMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("OT请求代付:{}:{}", response, withdrawal.getOrderNo());
            behalfMap.put("res", response);
            PayParamBackDtoOT payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoOT.class);
            // Code 0 only means the gateway accepted the payout. Status 5 is written with the
            // behalf channel id and time, and the final result arrives later through
            // behalfCallBack.
            if (payCallBackDto.getCode() == 0) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // A rejected request keeps the withdrawal's status and stores the gateway error in
                // remarkFail.
                failMessage = String.valueOf(payCallBackDto.getError());
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // Timeouts write nothing to the withdrawal and only set the timeout flag in behalfMap,
            // so the caller can tell them apart from a definite failure.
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
            // Messages are cut to 250 characters before saving: a 300-character message keeps its
            // first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoOT payNotice) {
        apiLog.info("OT代付回调:{}:{}", payNotice);
        // Statuses 0 and 4 are ignored. Status 1 marks the withdrawal paid (status 4) and status 2
        // marks it failed (status 6).
        if ("0".equals(payNotice.getStatus()) || "4".equals(payNotice.getStatus())) {
            //状态0和4不处理
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerchantOrderId());
        if (withdrawal == null) {
            return;
        }
        // Withdrawals in status 8 are left alone. A stored balance change of type 12 for the order
        // means the payout was already booked.
        if (withdrawal.getStatus() == 8) {
            return;
        }

        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12,
                withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The behalf channel must have payType2 85. Here the IP whitelist is checked before the
        // signature, the reverse of the deposit callbacks.
        if (ballPayBehalf.getPayType2() != 85) {
            apiLog.info("OT代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
                && !"null".equals(ballPayBehalf.getWhiteIp())
                && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("OT代付请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        // The merchant id in the signature comes from the stored channel, not the notice, while
        // amount comes from the notice.
        String sign = PasswordUtil.genMd5("merchantId=" + ballPayBehalf.getMerchantNo() +
                "&merchantOrderId=" + payNotice.getMerchantOrderId() +
                "&amount=" + payNotice.getAmount() + "&appSecret=" + ballPayBehalf.getPaymentKey());
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("OT代付回调:签名失败", payNotice);
            return;
        }

        // Same Redis guard and same key prefix as for deposits, so deposit and payout notices with
        // one order number share a lock.
        String key = "player_pay_callback:" + payNotice.getMerchantOrderId();
        long o = redisUtil.getExpire(key);
        if (o >= -1L) {
            if (o == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }
        // Status 4 was read before the lock, so this stops a notice that comes after an earlier
        // one already marked the withdrawal paid.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("OT代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        if ("1".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else if ("2".equals(payNotice.getStatus())) {
            edit.setStatus(6);
        }

        // The gateway's own order id is saved as behalfNo, and oker is set to sys to mark the
        // change as automatic.
        edit.setBehalfNo(payNotice.getOrderId());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Only a successful write of status 4 runs the shared withdrawal-success handling with the
        // player and the current system config. A status 6 failure is just recorded here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            //状态为成功
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService,
                    ballBalanceChangeService, bankCardService, basePlayerService,
                    ballPlayerReportService, ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(),
                    loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
