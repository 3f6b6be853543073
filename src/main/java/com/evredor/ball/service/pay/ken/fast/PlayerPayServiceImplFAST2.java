/*
 * Connects the FAST2 gateway to game-coin recharges, safe-box recharges and payouts to bank cards.
 * getPayUrl and getPayUrlSafe build a recharge record, get a hosted pay link from requestPayUrl
 * and save the record with that link. behalfRequest signs and posts a payout for a withdrawal.
 * Requests are signed with an MD5 over the sorted fields plus the merchant key. When the gateway
 * calls back, payCallBack sends orders starting with SAFAT to safeRecharge, and behalfCallBack
 * settles payouts. Each callback path runs the same gates in order before it touches an order:
 * lookup, already-booked check, channel type 98, signature, IP whitelist, then a Redis key that
 * lets only one concurrent handler through.
 */
package com.evredor.ball.service.pay.ken.fast;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayCallBackDtoFast;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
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
import com.evredor.ball.service.admin.IBallWalletService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceFAST;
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
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * Serves both the FAST2 interface and IPlayerPayServiceFAST; the two FAST overloads only convert
 * their DTOs and delegate, so the signing and status rules live in one place.
 */
@Service
public class PlayerPayServiceImplFAST2 implements IPlayerPayServiceFAST2, IPlayerPayServiceFAST {

    /**
     * Uses the named logger API_LOG, so every request body, signature and raw gateway response
     * here goes to that shared log.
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
     * 充值
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // The record is built before the gateway call but only saved once a link comes back; on a
        // blank link nothing is stored and code 103 is returned.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        // The amount goes out as money.intValue(), which drops the fraction: 100.75 is requested
        // as "100". getPayUrlSafe truncates the same way.
        String url = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(url)) return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        Map map = new HashMap();
        map.put("UrlAddress", url);
        // The link is stored on the record as a one-entry map under UrlAddress, the same map that
        // is returned to the client.
        build.setPayUrl(map);
        // The result of this save is not checked; success is returned whenever a link was
        // obtained.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * 保险箱充值
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        // When any api switch is configured, WowiSignUtil.testRecharge may answer in place of the
        // gateway; a null result from it falls through to the real request below.
        if (someConfig.getApiSwitch() != null) {
            BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (map != null) return map;
        }
        String url = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(url)) return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        Map map = new HashMap();
        map.put("UrlAddress", url);
        build.setPayUrl(map);
        // Success depends on the insert filling in the record id; a null id after the insert gets
        // the same 103 failure as a blank link.
        loggerSafeRechargeService.insert(build);
        if (build.getId() != null) return BaseResponse.successWithData(map);
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    /**
     * 请求支付地址(内部)
     *
     * @param paymentManagement 支付参数
     * @param payParam          订单信息
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The gateway address comes from the channel's ustdServer field and the notify address
        // from ustdCallback, so both are set per payment channel.
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            //处理保留2位小
            String mul = BigDecimalUtil.format2(Double.parseDouble(payParam.getAmount()));

            payMap.put("orderNo", payParam.getOrderNo());
            payMap.put("merchantNo", paymentManagement.getMerchantNo());
            payMap.put("orderAmt", mul);
            payMap.put("productCode", paymentManagement.getPaymentCode());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // Customer name, email and phone are fixed values, the same for every order.
            payMap.put("firstName", "alex");
            payMap.put("lastName", "doe");
            payMap.put("payEmail", "alex.doe@mail.example");
            payMap.put("payPhone", "0100000000");
            // sortData turns the field map into the string to sign, and the MD5 is taken over that
            // string with the merchant key appended; sign is put into the map only afterwards, so
            // it is not part of its own input.
            String s = SignUtil.sortData(payMap);
            String sign = PasswordUtil.genMd5(s + paymentManagement.getPaymentKey());
            payMap.put("sign", sign);
            apiLog.info("FAST2请求支付数据：{},签名串:{}", payMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("FAST2请求支付地址:{}", response);
            Map payCallBackDto = JsonUtil.fromJson(response, Map.class);
            // Only a response whose code equals the string "10000" yields a link; any other code,
            // or a blank or missing url, gives the empty string, which callers treat as failure. A
            // missing code throws and also ends in the empty string.
            if (!payCallBackDto.get("code").equals("10000")) {
                return "";
            }
            Object data = payCallBackDto.get("url");
            if (data == null || StringUtils.isBlank(data.toString())) return "";
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * IPlayerPayServiceFAST: the order number, amount and player name go on to requestPayUrl above;
     * the extra text is not sent.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam, String extra) {
        // The username is passed on, but requestPayUrl never reads it when it builds the request.
        return requestPayUrl(paymentManagement, PayParamDtoTnz.builder().orderNo(payParam.getOrderNo())
                .amount(payParam.getAmount()).username(payParam.getUsername()).build());
    }

    /**
     * IPlayerPayServiceFAST: the notice carries the PayCallBackFast2 fields (ext being the caller IP)
     * and is handled by payCallBack above; payChannel is not needed there.
     */
    @Override
    public String payCallBack(PayCallBackDtoFast payNotice, int payChannel) {
        PayCallBackFast2 payCallBack = new PayCallBackFast2();
        payCallBack.setSysOrderNo(payNotice.getSysOrderNo());
        payCallBack.setSucOrderAmount(payNotice.getSucOrderAmount());
        payCallBack.setResultTime(payNotice.getResultTime());
        payCallBack.setOrderNo(payNotice.getOrderNo());
        payCallBack.setOrderAmount(payNotice.getOrderAmount());
        payCallBack.setOrderTime(payNotice.getOrderTime());
        payCallBack.setSign(payNotice.getSign());
        payCallBack.setMerchantNo(payNotice.getMerchantNo());
        payCallBack.setStatus(payNotice.getStatus());
        payCallBack.setMessage(payNotice.getMessage());
        // ext becomes extInfo, the value that the whitelist checks look for in the channel's
        // whiteIp.
        payCallBack.setExtInfo(payNotice.getExt());
        return payCallBack(payCallBack);
    }

    /**
     * 支付回调
     */
    @Override
    public String payCallBack(PayCallBackFast2 payCallBackDto) {
        apiLog.info("FAST2支付回调：{}:{}", payCallBackDto);
        try {
            // Only status "1" is acted on; any other status is answered with OK and changes
            // nothing.
            if (!payCallBackDto.getStatus().equals("1")) return "OK";
            //保险箱充值
            if (payCallBackDto.getOrderNo().startsWith("SAFAT")) {
                return safeRecharge(payCallBackDto);
            }
            //查看游戏币充值订单
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
            if (payOrder == null) {
                apiLog.info("FAST2无法找到支付订单");
                return "OK";
            }
            //查看余额变动
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType().intValue() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) return "OK";

            //判断支付类型
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's channel must be of pay type 98; a mismatch, like a bad signature, is
            // answered with success rather than OK.
            if (paymentManagement.getPayType() != 98) {
                apiLog.info("FAST2订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The signed fields are the nine notice fields, with sign itself and extInfo left out;
            // the MD5 is built the same way as in requestPayUrl, using this channel's key.
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("sysOrderNo", payCallBackDto.getSysOrderNo());
            payMap.put("sucOrderAmount", payCallBackDto.getSucOrderAmount());
            payMap.put("resultTime", payCallBackDto.getResultTime());
            payMap.put("orderNo", payCallBackDto.getOrderNo());
            payMap.put("orderAmount", payCallBackDto.getOrderAmount());
            payMap.put("orderTime", payCallBackDto.getOrderTime());
            payMap.put("message", payCallBackDto.getMessage());
            payMap.put("status", payCallBackDto.getStatus());
            payMap.put("merchantNo", payCallBackDto.getMerchantNo());
            String s = SignUtil.sortData(payMap);
            String sign = PasswordUtil.genMd5(s + paymentManagement.getPaymentKey());
            if (!sign.equals(payCallBackDto.getSign())) {
                apiLog.info("FAST2支付回调:签名失败", payCallBackDto);
                return "success";
            }
            //回调支付给了个IP
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) &&
                    !"null".equals(paymentManagement.getWhiteIp()) &&
                    !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                // Reached when a whitelist is set (not blank and not the text "null") and extInfo
                // is not a substring of it, so a list holding several addresses accepts a caller
                // at any one of them. A null extInfo throws and ends in the outer catch.
                return "OK";
            }
            //防止重复回调
            String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
            // The Redis key works as a short lock. A TTL of -1 or higher is taken to mean the key
            // already exists, so another handler for this order is running or has just run. A key
            // left without expiry (-1) is given 3 seconds so it does not block the order for good.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) redisUtil.expire(key, 3);
                return "OK";
            }

            // incr decides between two handlers that both saw no key: only the one that raised the
            // counter to 1 goes on, and the key then lives 5 seconds.
            long countFlow = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (countFlow > 1) {
                return "OK";
            }
            //充值订单是待支付才能中
            if (!(payOrder.getStatus() == 2 || payOrder.getStatus() == 3)) {
                // The paid amount, not the ordered one, is credited: sucOrderAmount is multiplied
                // by PLAYER_MONEY_UNIT and stored as moneyReal after truncation to a long.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getSucOrderAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId())
                        .status(2)
                        .moneyReal(mul.longValue())
                        .build();
                boolean editRes = loggerRechargeService.edit(edit);
                // The edit result is handed over together with the order, channel and amount; the
                // rest of the recharge completion happens in PlayerPayServiceImplXD.onIndSuccess.
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            }
        } catch (Exception e) {
            // Any exception, including a null status or a missing channel, is printed and then
            // answered with OK like a handled notice.
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * 保险箱充值
     */
    private String safeRecharge(PayCallBackFast2 payCallBackDto) throws Exception {
        //查看保险箱充值订单
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
        if (payOrder == null) {
            apiLog.info("FAST2无法找到支付订单");
            return "OK";
        }
        //查看余额变动
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) return "OK";

        //判断支付类型
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 98) {
            apiLog.info("FAST2订单支付与回调不匹配{}", payOrder);
            return "success";
        }
        Map<String, Object> payMap = new HashMap<>();
        payMap.put("sysOrderNo", payCallBackDto.getSysOrderNo());
        payMap.put("sucOrderAmount", payCallBackDto.getSucOrderAmount());
        payMap.put("resultTime", payCallBackDto.getResultTime());
        payMap.put("orderNo", payCallBackDto.getOrderNo());
        payMap.put("orderAmount", payCallBackDto.getOrderAmount());
        payMap.put("orderTime", payCallBackDto.getOrderTime());
        payMap.put("message", payCallBackDto.getMessage());
        payMap.put("status", payCallBackDto.getStatus());
        payMap.put("merchantNo", payCallBackDto.getMerchantNo());
        String s = SignUtil.sortData(payMap);
        String sign = PasswordUtil.genMd5(s + paymentManagement.getPaymentKey());
        if (!sign.equals(payCallBackDto.getSign())) {
            apiLog.info("FAST2支付回调:签名失败", payCallBackDto);
            return "success";
        }
        //回调支付给了个IP
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) &&
                !"null".equals(paymentManagement.getWhiteIp()) &&
                !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
            return "OK";
        }
        // Uses the same key prefix and timings as payCallBack; order numbers reaching this method
        // always start with SAFAT, which keeps their keys apart from game-coin orders.
        String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) redisUtil.expire(key, 3);
            return "OK";
        }

        long countFlow = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (countFlow > 1) {
            return "OK";
        }
        //充值订单是待支付才能中
        if (!(payOrder.getStatus() == 2 || payOrder.getStatus() == 3)) {
            // Unlike the game-coin path, the paid amount is passed on as the raw sucOrderAmount
            // string and editRe does the booking; its result is not checked.
            payOrder.setMoneyParam(payCallBackDto.getSucOrderAmount());
            loggerSafeRechargeService.editRe(payOrder);
        }
        return "OK";
    }

    /**
     * 代付请求
     *
     * @param ballPayBehalf   提现参数
     * @param withdrawal      提现订单
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // Payouts use the payout channel's serverUrl and localCallback, which are kept apart from
        // the recharge channel fields.
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {

            // usdtMoney is divided by PLAYER_MONEY_UNIT, the reverse of the multiplication on
            // recharge, to give the amount sent as orderAmt.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchantNo", ballPayBehalf.getMerchantNo());
            payMap.put("orderNo", withdrawal.getOrderNo());
            payMap.put("orderAmt", div);
            payMap.put("productCode", ballPayBehalf.getDocumentNo());
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            // The payee comes from the bank card's account name and number; ext1 and accCode are
            // the same for every payout.
            payMap.put("accName", bankCard.getCardName());
            payMap.put("accNo", bankCard.getCardNumber());
            payMap.put("ext1", "private");
            payMap.put("accCode", "MPESA");

            String s = SignUtil.sortData(payMap);
            String sign = PasswordUtil.genMd5(s + ballPayBehalf.getPaymentKey());
            payMap.put("sign", sign);
            apiLog.info("FAST2请求代付数据：{},签名:{}", payMap, sign);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("FAST2请求代付:{}:{}", response, withdrawal.getOrderNo());
            // behalfMap is the caller's map for the outcome: res gets the raw response or the
            // error message, and timeout is set to 1 only on network timeouts.
            behalfMap.put("res", response);
            Map payCallBackDto = JsonUtil.fromJson(response, Map.class);
            // Code "10000" means the gateway took the order: the withdrawal moves to status 5,
            // records the payout channel and time, and has remarkFail cleared. Any other code
            // keeps the status and only stores the gateway message.
            if (payCallBackDto.get("code").equals("10000")) {
                //更新成功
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
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.get("message")))
                        .build());
                // The failure message is the whole parsed response map in text form.
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // Timeouts leave the withdrawal record untouched and only flag timeout in behalfMap
            // for the caller.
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
            // Other errors are written to remarkFail cut to 250 characters, so a 400-character
            // message keeps its first 250.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage)
                    .build());
        }
        // Reached only from the catch blocks; the success and gateway-refusal paths return
        // earlier.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * 代付回调
     */
    @Override
    public void behalfCallBack(PayCallBackFast2 payNotice) {
        apiLog.info("FAST2代付回调:{}:{}", payNotice);
        // Status "0" is ignored; "1" settles the payout and every other status marks it failed.
        if (payNotice.getStatus().equals("0")) return;
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderNo());
        if (withdrawal == null) return;
        // Withdrawals already in status 8 are left alone, as are those that already have a type-12
        // balance change for this order.
        if (withdrawal.getStatus() == 8) return;
        //查看余额变动
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) return;
        // The channel is the one recorded as behalfId when the payout was sent, and it must be of
        // pay type 98.
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf.getPayType2() != 98) {
            apiLog.info("FAST2代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) &&
                !"null".equals(ballPayBehalf.getWhiteIp()) &&
                !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
            apiLog.info("FAST2代付请求IP限制:{}", payNotice.getExtInfo());
            return;
        }

        // The signature covers the same nine fields as the recharge notice, keyed with the payout
        // channel's key.
        Map<String, Object> payMap = new HashMap<>();
        payMap.put("sysOrderNo", payNotice.getSysOrderNo());
        payMap.put("sucOrderAmount", payNotice.getSucOrderAmount());
        payMap.put("resultTime", payNotice.getResultTime());
        payMap.put("orderNo", payNotice.getOrderNo());
        payMap.put("orderAmount", payNotice.getOrderAmount());
        payMap.put("orderTime", payNotice.getOrderTime());
        payMap.put("message", payNotice.getMessage());
        payMap.put("status", payNotice.getStatus());
        payMap.put("merchantNo", payNotice.getMerchantNo());
        String s = SignUtil.sortData(payMap);
        String sign = PasswordUtil.genMd5(s + ballPayBehalf.getPaymentKey());
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("FAST2代付回调:签名失败", payNotice);
            return;
        }

        // Unlike the recharge paths, this lock key uses the gateway's sysOrderNo, not the merchant
        // order number.
        String key = "player_pay_callback:" + payNotice.getSysOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) redisUtil.expire(key, 3);
            return;
        }

        long countFlow = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (countFlow > 1) {
            return;
        }
        // Checked after the lock, so a withdrawal already settled as status 4 when it was read
        // above is not settled twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("FAST2代付回调:重复回调");
            return;
        }
        //更新订单
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Status "1" settles the withdrawal to 4; any other status that got past the "0" check
        // sets 6.
        if (payNotice.getStatus().equals("1")) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        // behalfNo is set to the notice's orderNo, the same number used to look the withdrawal up.
        edit.setBehalfNo(payNotice.getOrderNo());
        Boolean res = loggerWithdrawalService.edit(edit);

        // The player-side bookkeeping runs only when the edit was written and the payout
        // succeeded; failed payouts (status 6) get no further handling here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
