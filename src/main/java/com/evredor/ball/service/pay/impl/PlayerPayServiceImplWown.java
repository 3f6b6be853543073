/*
 * Connects the platform to one payment gateway for deposits and payouts. getPayUrl asks
 * requestPayUrl for a hosted payment link, attaches it to a new recharge record and returns it.
 * payCallBack later takes the gateway's deposit notice and, after a series of checks, marks the
 * record paid and hands crediting to a shared helper. behalfRequest submits a withdrawal as a
 * payout to a bank card or e-wallet, and behalfCallBack applies the final payout result. Both
 * callbacks check a signature over the raw notice text with the configured payment key, and both
 * lock on the same Redis key prefix per order number.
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
import com.evredor.ball.bean.dto.api.egy.wowi.PayParamBackDtoWowi;
import com.evredor.ball.bean.dto.api.idn.wown.BehalfCallBackDtoWown;
import com.evredor.ball.bean.dto.api.idn.wown.PayCallBackDtoWown;
import com.evredor.ball.bean.dto.api.idn.wown.PayCallbackDataWown;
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
import com.evredor.ball.service.pay.IPlayerPayServiceWown;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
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
public class PlayerPayServiceImplWown implements IPlayerPayServiceWown {
    /**
     * Writes to the logger named API_LOG rather than a class logger, so every request, response
     * and callback of this gateway goes to the shared API log.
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
     * The recharge record is built first but saved only after a non-blank link comes back, so a
     * failed link request stores nothing here. The amount is cut to whole units by intValue, e.g.
     * 150.75 is sent as "150".
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType){
        final BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(money.intValue()+"").build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        final Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // rechargeEditSuperName receives the record with the link map attached; the same map
        // object is also the response body.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * Posts a JSON body of referenceId, amount and notifyUrl, with the merchant secret and
     * merchant number as headers. The url from the response data is returned only when the code is
     * SUCCESS and the url is present and non-blank. Any other reply, and any exception including a
     * parse failure, yields the empty string, which getPayUrl treats as failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        String urlAddress = "";
        try {
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("referenceId", payParam.getOrderNo());
            payMap.put("amount", payParam.getAmount());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            Map<String, String> header = new HashMap<>();
            header.put("X-SECRET", paymentManagement.getPaymentKey());
            header.put("X-SN", paymentManagement.getMerchantNo());
            header.put("Content-Type", "application/json");
            apiLog.info("wown请求支付数据：{}", payMap);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            apiLog.info("wown请求支付地址:{}", response);
            PayParamBackDtoWowi payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWowi.class);
            if (!"SUCCESS".equals(payCallBackDto.getCode()))
                return urlAddress;
            Map resData = payCallBackDto.getData();
            if (resData.get("url") == null)
                return urlAddress;
            final String rurl = resData.get("url").toString();
            if (!StringUtils.isBlank(rurl)) {
                urlAddress = rurl;
                return urlAddress;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlAddress;
    }

    /**
     * Each check ends the call with an acknowledgment string, and the catch does the same, so no
     * path throws to the caller. The order is: notice status, record lookup, existing balance
     * change, gateway type, signature, IP list and finally a Redis lock. Only when all pass is the
     * recharge set to status 2.
     */
    @Override
    public String payCallBack(PayCallBackDtoWown payCallBackDtor, String payNotice){
        apiLog.info("wown支付回调：{}", payCallBackDtor);
        try {
            // Only the first entry of the order list is read; an empty list throws, and the catch
            // below turns that into OK.
            PayCallbackDataWown payCallBackDto = payCallBackDtor.getOrders().get(0);
            if (payCallBackDto == null){
                return "ok";
            }

            // Any status other than SUCCEED, including pending ones, is acknowledged without
            // touching the record.
            if (!"SUCCEED".equals(payCallBackDto.getStatus())) {
                return "OK";
            }
            final BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDtor.getReferenceId());
            if (payOrder == null){
                apiLog.info("wown无法找到支付订单");
                return "OK";
            }

            // An existing balance change for this order means it was already credited. Orders of
            // type 1 are looked up under change type 1 and all others under 11.
            final BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null){
                return "OK";
            }


            final BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The record's payment setup must be gateway type 58, the type this class serves; a
            // notice for an order placed through another setup is dropped.
            if (paymentManagement.getPayType() != 58){
                apiLog.info("wown订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The signature is computed over the raw notice text passed in as payNotice, not over
            // the parsed object, so the caller must supply the exact body received.
            String sign = WowiSignUtil.createSign(paymentManagement.getPaymentKey(), payNotice);
            if (!sign.equals(payCallBackDtor.getSign())) {
                apiLog.info("wown支付回调:签名失败", payCallBackDto);
                return "success";
            }
            // The IP check applies only when a whitelist is set and is not the literal text null.
            // It is a substring test of the notice's extInfo value against the stored list.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDtor.getExtInfo())) {
                    return "OK";
                }
            }
            // Redis TTL codes are -2 for no key and -1 for a key with no expiry. So o >= -1 means
            // another notice for this order is running or just finished. A key left without expiry
            // is given 3 seconds so it cannot block the order forever.
            String key = "player_pay_callback:" + payCallBackDtor.getReferenceId();
            long o = redisUtil.getExpire(key);
            if (o>=-1){
                if (o == -1){
                    redisUtil.expire(key, 3L);
                }
                return "OK";
            }
            // The increment plus a 5-second expiry claims the order. If two notices pass the TTL
            // check at once, only the one that reads 1 continues.
            final long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);

            if (incr > 1L){
                return "OK";
            }

            // Status 2 is what this method writes on success, so a record already at 2 or 3 is not
            // processed again.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3){
                return "OK";
            }

            // The received amount, not the requested one, is multiplied by PLAYER_MONEY_UNIT and
            // truncated by longValue. With a unit of U, a received "50000.5" is stored as the
            // whole part of 50000.5 × U.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getReceivedAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);

            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();

            boolean editRes = loggerRechargeService.edit(edit);
            // The edit result and the converted amount go to the shared success handler, which
            // finishes the crediting for this order.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "OK";
    }

    /**
     * The stored amount is divided by PLAYER_MONEY_UNIT and sent as a string, e.g. a stored 5000 ×
     * U becomes "5000.0". behalfMap is filled with the request, the response and a timeout flag as
     * side output for the caller. A SUCCESS reply moves the withdrawal to status 5 and clears its
     * failure remark. A refused reply stores the gateway message as the remark and leaves the
     * status unchanged.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap){
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT);
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("referenceId", withdrawal.getOrderNo());
            payMap.put("cardNo", bankCard.getCardNumber());
            payMap.put("customerName", bankCard.getCardName());
            payMap.put("amount", div + "");
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());

            // Area type -1 marks an e-wallet card whose city field holds the wallet name. The name
            // is upper-cased, so "ovo" is sent as OVO. Names outside the six listed are refused
            // before any request is sent.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1){
                switch (bankCard.getCity().toUpperCase()){
                    case "OVO":
                        payMap.put("bankCode", "OVO");
                        break;
                    case "DANA":
                        payMap.put("bankCode", "DANA");
                        break;
                    case "GOPAY":
                        payMap.put("bankCode", "GOPAY");
                        break;
                    case "SHOPEEPAY":
                        payMap.put("bankCode", "SHOPEEPAY");
                        break;
                    case "GOPAYDRIVER":
                        payMap.put("bankCode", "GOPAYDRIVER");
                        break;
                    case "LINKAJA":
                        payMap.put("bankCode", "LINKAJA");
                        break;
                    default:
                        return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf");
                }
            }else{
                // Bank cards are matched to a gateway bank code by bank name within the payout
                // channel's area. When several match, the first is used; no match ends with
                // message e31.
                Long areaId = ballPayBehalf.getAreaId();
                final List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                final BallBank bank = banks.get(0);

                payMap.put("bankCode", bank.getBankCode());
            }

            Map<String, String> header = new HashMap<>();
            header.put("X-SECRET", ballPayBehalf.getPaymentKey());
            header.put("X-SN", ballPayBehalf.getMerchantNo());
            header.put("Content-Type", "application/json");
            apiLog.info("wown请求代付数据：{}", payMap);
            // The request map is recorded before sending, so the caller keeps it even if the post
            // throws.
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("wown请求代付:{}:{}", response, withdrawal.getOrderNo());
            PayParamBackDtoWowi payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWowi.class);
            if ("SUCCESS".equals(payCallBackDto.getCode())) {//成功提交代付申请
                BallLoggerWithdrawal update = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis()).build();
                loggerWithdrawalService.edit(update);
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                BallLoggerWithdrawal update = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getMessage())).build();
                loggerWithdrawalService.edit(update);//提交失败
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            //提交超时，等待代付回调
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            // Timeouts set the timeout flag but write nothing to the withdrawal, because the
            // payout may still have been accepted; its outcome arrives through behalfCallBack.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            //业务错误
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // The message is cut to 250 characters before it is stored as the failure remark, e.g.
            // a 400-character message keeps its first 250; a null message is stored as null.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Every caught exception reaches this line, so the caller sees error[...] with the
        // exception message for timeouts and other errors alike.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * A payout result is applied only after a chain of guards, each of which returns silently:
     * interim statuses, unknown order, status 8, an existing balance change, a channel not of type
     * 58, the IP list, the signature and the Redis lock.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoWown payNotice, String notice){
        apiLog.info("wown代付回调:{}", payNotice);
        if ("ON_PROCESS".equals(payNotice.getStatus()) || "TO_PROCESS".equals(payNotice.getStatus())) {
            return;
        }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getReferenceId());
        if (withdrawal == null) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }

        // A balance change of type 12 for this order means the success path already ran.
        final BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null){
            return;
        }

        final BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        if (ballPayBehalf.getPayType2() != 58){
            apiLog.info("wown代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())){
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {//请求IP 是否在IP白名单内
                apiLog.info("wown代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }


        String sign = "";
        sign = WowiSignUtil.createSign(ballPayBehalf.getPaymentKey(), notice);

        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("wown支付回调:签名失败", payNotice);
            return;
        }

        // Same key and locking scheme as payCallBack, so a deposit and a payout with the same
        // order number share one lock.
        String key = "player_pay_callback:" + payNotice.getReferenceId();
        long o = redisUtil.getExpire(key);
        if (o>=-1){
            if (o == -1){
                redisUtil.expire(key, 3L);
            }
            return;
        }
        final long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5L);

        if (incr > 1L){
            return;
        }


        // Status 4 is the success value written below. Checking it again after the lock stops a
        // second success notice from settling the withdrawal twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("wown代付回调:重复回调");
            return;
        }
        final BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // SUCCEED maps to 4, and FAILED or ERROR map to 6. The gateway's own id is stored as
        // behalfNo in either case.
        if ("SUCCEED".equals(payNotice.getStatus())) {//成功
            edit.setStatus(4);
        } else if ("FAILED".equals(payNotice.getStatus()) || "ERROR".equals(payNotice.getStatus())) {//失败
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getId());

        Boolean res = loggerWithdrawalService.edit(edit);
        // Only a stored success runs onWithdrawalSuccess, which receives the loaded player and the
        // current system config. A failure status is written without further action here.
        if (res && edit.getStatus() == 4) {//成功
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
