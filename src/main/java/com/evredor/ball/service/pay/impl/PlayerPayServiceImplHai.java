/*
 * Connects player deposits and withdrawal payouts to one external payment gateway over HTTP.
 * getPayUrl creates a recharge record and gets a hosted payment link through requestPayUrl, and
 * payCallBack later checks the gateway's deposit notice and marks that recharge paid.
 * behalfRequest submits a payout for a withdrawal and stores the gateway's answer on it, and
 * behalfCallBack applies the final payout notice. Outgoing requests are signed by encrypting a
 * sorted string of the parameter map with the stored private key. Notices are checked by
 * decrypting their sign with the stored public key and comparing the result to the same sorted
 * string rebuilt from the notice.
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
import com.evredor.ball.bean.dto.api.idn.hai.BehalfParamBackDtoHai;
import com.evredor.ball.bean.dto.api.idn.hai.PayCallBackDtoHai;
import com.evredor.ball.bean.dto.api.idn.hai.PayParamBackDtoHai;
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
import com.evredor.ball.service.pay.IPlayerPayServiceHai;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.fine.FinPayRequestUtil;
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
public class PlayerPayServiceImplHai implements IPlayerPayServiceHai {

    /**
     * Every gateway request, response and callback in this class goes to the logger named API_LOG
     * rather than a class-named logger.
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
    @Autowired IBallSystemConfigService systemConfigService;
    @Autowired IBallPaymentManagementService paymentManagementService;
    @Autowired
    private WebSocketManager webSocketManager;
    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;
    @Autowired
    private IBallBankService ballBankService;
    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired private IBallPayBehalfService payBehalfService;
    @Autowired IBallPlayerService ballPlayerService;
    @Autowired IBallBankCardService bankCardService;
    @Autowired IBallPlayerReportService ballPlayerReportService;
    @Autowired IBallPlayerGroupReportService ballPlayerGroupReportService;

    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    /**
     * Builds the recharge record first, then asks the gateway for a link, and hands the record to
     * rechargeEditSuperName only when a non-blank link came back. Example: money 150.75 is sent as
     * amount "150", because intValue truncates the fraction.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        // requestPayUrl reports every kind of failure as an empty string, so this blank check is
        // the only failure test and produces code 103 with the rechargeUrlError message.
        if(StringUtils.isBlank(payUrl)){ return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError")); }
        Map map = new HashMap<>();
        map.put("UrlAddress", payUrl);
        // The link is stored on the record in the same single-entry map that is returned to the
        // caller.
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * Returns the gateway's payUrl, or "" when the response code is not "200", payUrl is missing
     * or blank, or anything throws (for example a null response that makes parsing fail).
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String, Object> payMap = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            // Only the inner param map is signed; the outer map carries param and sign side by
            // side.
            payMap.put("param", dataMap);
            dataMap.put("amount", payParam.getAmount());
            dataMap.put("channelCode", paymentManagement.getPaymentCode());
            dataMap.put("merchantOrderNo", payParam.getOrderNo());
            dataMap.put("notifyUrl", paymentManagement.getUstdCallback());
            dataMap.put("redirectUrl", paymentManagement.getReturnUrl());
            dataMap.put("timestamp", TimeUtil.getNowTimeSec());

            // The string signed here is built from dataMap after all its fields are set, so a
            // field added below this line would not be covered by the signature.
            String s = SignUtil.sortDataValue(dataMap);
            String sign = FinPayRequestUtil.privateEncrypt(s, paymentManagement.getPrivateKey());
            payMap.put("sign", sign);
            Map<String, String> header = new HashMap<>();
            // The API key and merchant code travel as headers and are not part of the signed
            // string.
            header.put("X-API-KEY", paymentManagement.getPaymentKey());
            header.put("X-MERCHANT-CODE", paymentManagement.getMerchantNo());
            apiLog.info("HAI请求支付数据：{},签名串:{}", payMap, s);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            apiLog.info("HAI请求支付地址:{}", response);

            PayParamBackDtoHai payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoHai.class);
            if(!"200".equals(payCallBackDto.getCode())){ return ""; }
            Object data = payCallBackDto.getData().get("payUrl");
            if(data == null || StringUtils.isBlank(data.toString())){ return ""; }
            return data.toString();
        } catch ( Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Checks run in a fixed order: status, order lookup, existing balance change, payment type,
     * signature, IP list, Redis guard, order status. Any failure returns early, and any exception
     * is swallowed so the gateway still gets "OK".
     */
    @Override
    public String payCallBack(PayCallBackDtoHai payCallBackDto) {
        apiLog.info("HAI支付回调：{}", payCallBackDto);
        try {
            // Non-COMPLETED notices are acknowledged with "OK" and change nothing.
            if(!"COMPLETED".equals(payCallBackDto.getStatus())){
                return "OK";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getMerchantOrderNo());
            if(payOrder == null){
                apiLog.info("HAI无法找到支付订单");
                return "OK";
            }

            // A balance change already recorded for this order means it was credited before. The
            // change type looked up is 1 when the order type is 1 and 11 otherwise.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if(byOrderId != null){ return "OK"; }


            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment configuration must have pay type 49, otherwise the notice is
            // rejected with "success" and nothing is updated.
            if(paymentManagement.getPayType().intValue() != 49){
                apiLog.info("HAI订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // Rebuilds the signed string from the same ten notice fields. A changed field, or a
            // different field set on the gateway side, makes the comparison below fail.
            Map<String, Object> data = new HashMap<>();
            data.put("merchantNo", payCallBackDto.getMerchantNo());
            data.put("merchantOrderNo", payCallBackDto.getMerchantOrderNo());
            data.put("plaOrderNo", payCallBackDto.getPlaOrderNo());
            data.put("status", payCallBackDto.getStatus());
            data.put("amount", payCallBackDto.getAmount());
            data.put("merchantPayTime", payCallBackDto.getMerchantPayTime());
            data.put("plaStatusTime", payCallBackDto.getPlaStatusTime());
            data.put("fee", payCallBackDto.getFee());
            data.put("errorCode", payCallBackDto.getErrorCode());
            data.put("errorMessage", payCallBackDto.getErrorMessage());
            String s = SignUtil.sortDataValue(data);
            String s2 = FinPayRequestUtil.publicDecrypt(payCallBackDto.getSign(), paymentManagement.getPublicKey());
            if(!s.equals(s2)){
                apiLog.info("HAI支付回调:签名失败",payCallBackDto);
                return "success";
            }
            // The IP list is applied only when it is set and not the text "null". The check is a
            // substring test of extInfo against the whole list.
            if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())){ return "OK"; }
            }
            // This key prefix is also used by behalfCallBack, so deposit and payout notices with
            // the same merchant order number share one guard.
            String key = "player_pay_callback:"+payCallBackDto.getMerchantOrderNo();
            long ttl = redisUtil.getExpire(key);
            // A TTL of -1 or more means the key already exists, so the notice is dropped. A key
            // found without an expiry gets a 3-second one so it cannot block later notices
            // forever.
            if(ttl >= -1){
                if(ttl == -1){ redisUtil.expire(key, 3); }
                return "OK";
            }else{
                // When the key is absent, incr creates it. A result above 1 means another caller
                // created it between the TTL check and here, and only the caller that got 1 goes
                // on. The 5-second expiry releases the guard afterwards.
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if(incr > 1){ return "OK"; }
            }
            // Orders already in status 2 or 3 are not updated again.
            if(payOrder.getStatus().intValue() == 2 || payOrder.getStatus() == 3){ return "OK"; }

            // The gateway amount is scaled by PLAYER_MONEY_UNIT to the stored money unit. The
            // confirmed amount, not the requested one, is written as moneyReal.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());

            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue()).build();
            boolean editRes = this.loggerRechargeService.edit(edit);
            // Follow-up work after a successful update is shared with another gateway service. It
            // receives editRes so it can react to a failed update.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "OK" is returned even after an exception, so a failed attempt here is not signalled back
        // to the gateway.
        return "OK";
    }

    /**
     * 代付HTTP请求
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // behalfMap is the caller's map and receives the signed request ("req"), the raw response
        // or error text ("res"), and "timeout" = 1 when the call timed out.
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // The stored withdrawal amount is divided by PLAYER_MONEY_UNIT, and this quotient,
            // fraction included, is the amount sent.
            Double divd = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            String round = String.valueOf(divd.longValue());

            Map<String, Object> payMap = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            payMap.put("param", dataMap);
            dataMap.put("accountNumber", bankCard.getCardNumber());
            dataMap.put("amount", divd);
            dataMap.put("merchantOrderNo", withdrawal.getOrderNo());
            dataMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            dataMap.put("timestamp", TimeUtil.getNowTimeSec());

            // An areaType of -1 marks an e-wallet card. Only the city value "DANA" is supported,
            // and any other wallet fails before a request is made.
            if(bankCard.getAreaType() != null && bankCard.getAreaType() == -1){
                switch (bankCard.getCity()) {
                    case "DANA":
                        dataMap.put("bankCode", "dana");
                        dataMap.put("channelCode", "dana");
                        break;
                    default:
                        return BaseResponse.failedWithMsg(bankCard.getCity()+"Wallet can't be behalf");
                }
            }else{
                Long areaId = ballPayBehalf.getAreaId();
                // For bank cards the gateway bank code comes from the first bank with the card's
                // bank name in the payout channel's area. No match fails with code 103 and message
                // e31.
                List<BallBank> bankList = this.ballBankService.findByName(areaId, bankCard.getBankName());
                if(bankList == null || bankList.isEmpty()){ return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31")); }
                BallBank bank = bankList.get(0);
                dataMap.put("accountName", bankCard.getCardName());
                dataMap.put("bankCode", bank.getBankCode());
                dataMap.put("channelCode", "bank");
            }

            Map<String, String> header = new HashMap<>();
            header.put("X-API-KEY", ballPayBehalf.getPaymentKey());
            header.put("X-MERCHANT-CODE", ballPayBehalf.getMerchantNo());
            // Signing happens after the branch above because the bank or wallet fields must be in
            // dataMap before the sorted string is built.
            String signStr = SignUtil.sortDataValue(dataMap);
            String s = FinPayRequestUtil.privateEncrypt(signStr, ballPayBehalf.getPrivateKey());
            payMap.put("sign", s);
            apiLog.info("HAI请求代付数据：{},签名:{}", payMap, s);
            // The request is put into behalfMap before the HTTP call, so the caller has it even if
            // the call throws.
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, header, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("HAI请求代付:{}:{}", response, withdrawal.getOrderNo());
            BehalfParamBackDtoHai payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoHai.class);
            // Code "200" only means the gateway accepted the payout. The withdrawal moves to
            // status 5 with this channel and send time, and its fail remark is cleared; the final
            // result arrives through behalfCallBack.
            if("200".equals(payCallBackDto.getCode())){
                BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate( withdrawal.getUsdtRate()).remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis()).build();
                loggerWithdrawalService.edit(edit);

                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }else{
                // On a gateway refusal only the fail remark is updated, and the status is left as
                // it was.
                BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .remarkFail(String.valueOf(payCallBackDto.getMessage())).build();
                loggerWithdrawalService.edit(edit);
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (org.springframework.web.client.ResourceAccessException e) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
        }catch (SocketTimeoutException e) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
        }catch (Exception e) {
            e.printStackTrace();
            failMessage = e.getMessage();
            behalfMap.put("res", e.getMessage());
            // Other errors are saved as the fail remark, cut to 250 characters; for example, a
            // 300-character message keeps its first 250.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId())
                    .remarkFail(failMessage).build();
            loggerWithdrawalService.edit(edit);
        }
        // Reached only from the catch blocks, because both gateway outcomes above return directly.
        return BaseResponse.failedWithMsg("error["+failMessage+"]");
    }

    /**
     * Applies a final payout notice. It ignores PENDING, unknown orders, status 8, payouts already
     * debited (balance change type 12), other pay types, disallowed IPs, bad signatures and
     * concurrent duplicates, in that order.
     */
    @Override
    public void behalfCallBack(PayCallBackDtoHai payNotice) {
        apiLog.info("HAI代付回调:{}", payNotice);
        if("PENDING".equals(payNotice.getStatus())){  return; }

        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerchantOrderNo());
        if(withdrawal == null){
            return;
        }
        if(withdrawal.getStatus() == 8){ return; }

        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if(byOrderId != null){ return; }

        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The payout channel is taken from the behalfId stored by behalfRequest and must have
        // payType2 49.
        if(ballPayBehalf.getPayType2().intValue() != 49){
            apiLog.info("HAI代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        if(ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if(!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())){
                apiLog.info("HAI代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        Map<String, Object> data = new HashMap<>();
        data.put("merchantNo", payNotice.getMerchantNo());
        data.put("merchantOrderNo", payNotice.getMerchantOrderNo());
        data.put("plaOrderNo", payNotice.getPlaOrderNo());
        data.put("status", payNotice.getStatus());
        data.put("amount", payNotice.getAmount());
        data.put("merchantPayTime", payNotice.getMerchantPayTime());
        data.put("plaStatusTime", payNotice.getPlaStatusTime());
        data.put("fee", payNotice.getFee());
        data.put("errorCode", payNotice.getErrorCode());
        data.put("errorMessage", payNotice.getErrorMessage());
        String s = SignUtil.sortDataValue(data);
        // The notice is checked with the payout channel's public key, not the deposit
        // configuration's.
        String s2 = FinPayRequestUtil.publicDecrypt(payNotice.getSign(), ballPayBehalf.getPublicKey());
        if(!s.equals(s2)){
            apiLog.info("HAI支付回调:签名失败",payNotice);
            return;
        }

        // Same Redis guard as payCallBack: an existing key drops the notice, and otherwise only
        // the caller whose incr returns 1 goes on.
        String key = "player_pay_callback:"+payNotice.getMerchantOrderNo();
        long ttl = redisUtil.getExpire(key);
        if(ttl >= -1){
            if(ttl == -1){ redisUtil.expire(key, 3); }
            return;
        }else{
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if(incr > 1){ return; }
        }

        // Status 4 is written below for a completed payout, so seeing it here means this notice
        // was already applied.
        if(withdrawal.getStatus() == 4){
            apiLog.info("HAI代付回调:重复回调");
            return;
        }

        // Only the changed fields are set, so the edit leaves the rest of the withdrawal as
        // stored.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // COMPLETED maps to status 4, and any other status that is not PENDING maps to 6.
        if("COMPLETED".equals(payNotice.getStatus())){ edit.setStatus(4); }
        else{ edit.setStatus(6); }
        edit.setBehalfNo(payNotice.getPlaOrderNo());

        Boolean res = loggerWithdrawalService.edit(edit);
        // Player-side work for a finished payout runs only when the edit succeeded and the status
        // is 4. Status 6 just records the outcome and gateway order number.
        if(res && edit.getStatus() == 4){
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
        }
    }
}
