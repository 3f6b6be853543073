/*
 * Connects player deposits and withdrawals to one external payment provider through outgoing
 * signed requests and incoming notifications. Outgoing requests are signed by joining the
 * parameters with SignUtil.sortDataValue and encrypting that string with the configured private
 * key. Incoming notifications are checked by decrypting platSign with the configured public key
 * and comparing it to the same join of the received fields. Both notification handlers share one
 * Redis de-duplication scheme keyed on the order number, update the recharge or withdrawal record,
 * then pass the remaining bookkeeping to static helpers in PlayerPayServiceImplXD and
 * BallPayBehalfServiceImpl.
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
import com.evredor.ball.bean.dto.api.idn.fine.BehalfCallBackDtoFine;
import com.evredor.ball.bean.dto.api.idn.fine.BehalfParamBackDtoFine;
import com.evredor.ball.bean.dto.api.idn.fine.PayCallBackDtoFine;
import com.evredor.ball.bean.dto.api.idn.fine.PayParamBackDtoFine;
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
import com.evredor.ball.service.pay.IPlayerPayServiceFine;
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
public class PlayerPayServiceImplFine implements IPlayerPayServiceFine {

    /**
     * Named logger rather than the class logger, so every request, response and callback of this
     * provider goes to the shared API_LOG output.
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
     * 申请支付
     *
     * @param paymentManagement
     * @param payParam
     * @return
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The deposit endpoint comes from the ustdServer column of the payment configuration, and
        // the callback target from ustdCallback.
        String url = paymentManagement.getUstdServer();
        try {
            // 创建请求参数
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchantCode", paymentManagement.getMerchantNo());
            payMap.put("orderType", "0");
            payMap.put("orderNum", payParam.getOrderNo());
            payMap.put("payMoney", payParam.getAmount());
            payMap.put("productDetail", paymentManagement.getGoodsName());
            payMap.put("notifyUrl", paymentManagement.getUstdCallback());
            // Request time is formatted as yyyyMMddHHmmss from the current clock, so a request
            // built at 14:05:09 on the 3rd of a month yields a 14-digit value ending in 03140509.
            payMap.put("dateTime", TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyyMMddHHmmss"));
            payMap.put("expiryPeriod", "30");
            payMap.put("name", "Mika");
            payMap.put("email", "payer@mail.example");
            payMap.put("phone", "1234567890");

            // The string to sign is built before "sign" is put into the map, so the signature
            // never covers itself; adding a parameter after this line would leave it unsigned.
            String signStr = SignUtil.sortDataValue(payMap);

            String sign = FinPayRequestUtil.privateEncrypt(signStr, paymentManagement.getPrivateKey());
            payMap.put("sign", sign);
            apiLog.info("FINE请求支付数据：{},签名串:{}", payMap,signStr);
            // Posts the map as a JSON body with no extra headers; the raw reply is logged before
            // parsing so failed replies can still be inspected.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            apiLog.info("FINE请求支付地址:{}", response);
            // 解析返回数据
            PayParamBackDtoFine payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoFine.class);
            // Any platRespCode other than SUCCESS, including null, gives the caller an empty
            // string, the same result as a transport error.
            if (!"SUCCESS".equals(payCallBackDto.getPlatRespCode())) {
                return "";
            }
            // A successful reply with a blank url falls through to the final empty-string return.
            String data = payCallBackDto.getUrl();
            if (!StringUtils.isBlank(data)) {
                return data;
            }
        } catch (Exception e) {
            // Signing, posting and parsing failures all end here, so callers only ever see a URL
            // or an empty string, never an exception.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 支付回调
     *
     * @param payCallBackDto
     * @return
     */
    @Override
    public String payCallBack(PayCallBackDtoFine payCallBackDto) {
        apiLog.info("FINE支付回调：{}", payCallBackDto);
        try {
            // Non-SUCCESS notifications are acknowledged with "OK" without touching the order, so
            // the provider receives a reply but nothing is credited.
            if (!"SUCCESS".equals(payCallBackDto.getStatus())) {
                return "OK";
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderNum());
            if (payOrder == null) {
                apiLog.info("FINE无法找到支付订单");
                return "OK";
            }
            // An existing balance-change row means the deposit was already credited; recharge type
            // 1 is looked up as change type 1 and every other type as 11.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "OK";
            }

            // 获取支付配置
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // Orders whose payment configuration has a payType other than 45 are not processed by
            // this handler and are answered with "success".
            if (paymentManagement.getPayType() != 45) {
                apiLog.info("FINE订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            // The key set here must match the fields the provider signs; adding, removing or
            // renaming a key changes the joined string and every callback would fail the
            // comparison below.
            Map<String, Object> data = new HashMap<>();
            data.put("code", payCallBackDto.getCode());
            data.put("msg", payCallBackDto.getMsg());
            data.put("status", payCallBackDto.getStatus());
            data.put("platOrderNum", payCallBackDto.getPlatOrderNum());
            data.put("orderNum", payCallBackDto.getOrderNum());
            data.put("method", payCallBackDto.getMethod());
            data.put("name", payCallBackDto.getName());
            data.put("payMoney", payCallBackDto.getPayMoney());
            data.put("payFee", payCallBackDto.getPayFee());
            data.put("email", payCallBackDto.getEmail());
            data.put("phone", payCallBackDto.getPhone());
            String signData = SignUtil.sortDataValue(data);
            String decryptedSign = FinPayRequestUtil.publicDecrypt(payCallBackDto.getPlatSign(), paymentManagement.getPublicKey()); // 解析后的签名
            if (!signData.equals(decryptedSign)) {
                apiLog.info("FINE支付回调:签名失败", payCallBackDto);
                return "success";
            }
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
                    return "OK";
                }
            }
            // 三秒内重复的处理
            String key = "player_pay_callback:" + payCallBackDto.getOrderNum();
            // A remaining TTL of -1 or more is treated as the key already existing, so the
            // callback is answered without processing; a key found with no expiry (-1) gets a
            // 3-second TTL so it cannot block this order indefinitely.
            long expire = redisUtil.getExpire(key);
            if (expire >= -1) {
                if (expire == -1) {
                    redisUtil.expire(key, 3);
                }
                return "OK";
            }

            // The increment makes concurrent callbacks that both passed the TTL check race on one
            // counter; only the caller that gets 1 continues, and the 5-second expiry clears the
            // key afterwards.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "OK";
            }

            // Status 2 or 3 means the recharge already reached a final state, so a late or
            // repeated callback changes nothing.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "OK";
            }

            // The provider amount string is parsed and scaled by PLAYER_MONEY_UNIT; longValue()
            // drops any fraction left after scaling, so the stored moneyReal is always a whole
            // number of units.
            Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getPayMoney()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();

            // The edit sets only id, status 2 and moneyReal, leaving other columns as stored.
            boolean editRes = loggerRechargeService.edit(edit);

            // The shared helper receives the edit result and the scaled amount and performs the
            // remaining bookkeeping for the credited recharge.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);

        } catch (Exception e) {
            // Exceptions are printed and still answered with "OK", so a failure while crediting is
            // not reported back to the provider.
            e.printStackTrace();
        }
        return "OK";
    }

    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
        // The payout endpoint comes from the behalf configuration; behalfMap is filled with the
        // request, response and timeout flag so the caller can keep a record even when this method
        // fails.
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            // 创建请求参数
            Double divd = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT);
            String div = String.valueOf(divd.longValue());

            Map<String, Object> payMap = new HashMap<>();
            payMap.put("merchantCode", ballPayBehalf.getMerchantNo());
            payMap.put("orderType", "0");
            payMap.put("method", "Transfer");
            payMap.put("orderNum", withdrawal.getOrderNo());
            payMap.put("money", div);
            payMap.put("feeType", "1");
            // An areaType of -1 marks an e-wallet card whose wallet name is held in city; each
            // known wallet maps to a fixed bankCode, and an unknown name fails before any request
            // is sent.
            if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                // A null city makes this switch throw, which lands in the generic handler below
                // and is written to remarkFail.
                switch (bankCard.getCity()) {
                    case "OVO":
                        payMap.put("bankCode", "10001");
                        break;
                    case "DANA":
                        payMap.put("bankCode", "10002");
                        break;
                    case "GOPAY":
                        payMap.put("bankCode", "10003");
                        break;
                    case "SHOPEEPAY":
                        payMap.put("bankCode", "10008");
                        break;
                    case "LINKAJA":
                        payMap.put("bankCode", "10009");
                        break;
                    case "MUTIARA":
                        payMap.put("bankCode", "10010");
                        break;
                    case "MULTICOR":
                        payMap.put("bankCode", "10006");
                        break;
                    default:
                        return BaseResponse.failedWithMsg(bankCard.getCity() + "Wallet can't be behalf");
                }
            } else {
                // Regular cards resolve the bank by name within the behalf configuration's area;
                // the first match supplies bankCode, and no match returns code 103 with message
                // key e31.
                Long areaId = ballPayBehalf.getAreaId();
                List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                if (banks == null || banks.isEmpty()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                }
                BallBank bank = banks.get(0);
                payMap.put("bankCode", bank.getBankCode());
            }
            payMap.put("number", bankCard.getCardNumber());
            payMap.put("name", bankCard.getCardName());
            payMap.put("email", "mika@mail.example");
            payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());
            payMap.put("dateTime", TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyyMMddHHmmss"));
            payMap.put("description", "description");
            // 拼接签名
            String signStr = SignUtil.sortDataValue(payMap);
            // As with deposits, the signature is computed over every parameter except sign itself.
            String sign = FinPayRequestUtil.privateEncrypt(signStr, ballPayBehalf.getPrivateKey());
            payMap.put("sign", sign);
            // 发送请求
            apiLog.info("FINE请求代付数据：{},签名:{}", payMap, sign);
            // The request is recorded before posting so it is kept even if the call times out or
            // throws.
            behalfMap.put("req", payMap);
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
            behalfMap.put("res", response);
            apiLog.info("FINE请求代付:{}:{}", response, withdrawal.getOrderNo());
            // 解析返回数据
            BehalfParamBackDtoFine payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoFine.class);
            // On acceptance the withdrawal moves to status 5, its failure remark is cleared, and
            // the behalf channel and time are recorded so the later callback can find its
            // configuration through behalfId.
            if ("SUCCESS".equals(payCallBackDto.getPlatRespCode())) {
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .build()
                );
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                // On rejection only remarkFail is written, with the provider's message, and the
                // withdrawal status is left as it was.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getPlatRespMessage())).build());
                return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
            }
        } catch (ResourceAccessException ex) {
            // Timeouts set the timeout flag for the caller and leave the withdrawal record
            // unedited, since the provider may still have accepted the payout.
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            behalfMap.put("res", failMessage);
            // The full message goes into behalfMap, but remarkFail gets at most 250 characters.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService
                    .edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        // Reached only from the catch blocks, because both branches of the response check return.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    @Override
    public void behalfCallBack(BehalfCallBackDtoFine payNotice) {
        // 提现回调
        apiLog.info("FINE代付回调:{}", payNotice);
        // Statuses 0, 1 and 5 are ignored without further checks, so only other statuses move the
        // withdrawal on.
        if ("0".equals(payNotice.getStatus()) || "1".equals(payNotice.getStatus()) || "5".equals(payNotice.getStatus())) {
            return;
        }

        // 查找提现订单
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderNum());
        if (withdrawal == null) {
            return;
        }
        // 如果订单已经处理完成
        if (withdrawal.getStatus() == 8) {
            return;
        }

        // 1已经加过款，则不在处理
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }

        // 查找支付配置
        BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
        // The behalf configuration is found through the behalfId stored when the payout was
        // requested; only payType2 45 is handled here.
        if (ballPayBehalf.getPayType2() != 45) {
            apiLog.info("FINE代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        // Same whitelist rule as for deposits: blank or "null" disables it, otherwise extInfo must
        // occur inside the whitelist string.
        if (ballPayBehalf!=null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())) {
            if (!ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("FINE代付,请求IP限制:{}",payNotice.getExtInfo());
                return;
            }
        }

        // Signed payout field set; it must match what the provider signs, or verification always
        // fails.
        Map<String, Object> data = new HashMap<>();
        data.put("platOrderNum", payNotice.getPlatOrderNum());
        data.put("orderNum", payNotice.getOrderNum());
        data.put("money",  payNotice.getMoney());
        data.put("feeType",  payNotice.getFeeType());
        data.put("fee",  payNotice.getFee());
        data.put("name",  payNotice.getName());
        data.put("number",  payNotice.getNumber());
        data.put("bankCode",  payNotice.getBankCode());
        data.put("status",  payNotice.getStatus());
        data.put("statusMsg",  payNotice.getStatusMsg());
        data.put("description",  payNotice.getDescription());
        String signData = SignUtil.sortDataValue(data);
        String decryptedSign = FinPayRequestUtil.publicDecrypt(payNotice.getPlatSign(), ballPayBehalf.getPublicKey()); // 解析后的签名
        if (!signData.equals(decryptedSign)) {
            apiLog.info("FINE支付回调:签名失败", payNotice);
            return;
        }

        // 3秒内有重复回调
        String key = "player_pay_callback:" + payNotice.getOrderNum();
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


        // Status 4 is the success status set below, so a repeated success callback is not booked
        // twice.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("FINE代付回调:重复回调");
            return;
        }

        // The edit starts from the id only, so just the operator, timestamp, status and behalfNo
        // are written.
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Status "2" marks the withdrawal 4; every other status that got past the first filter
        // marks it 6.
        if ("2".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else {
            edit.setStatus(6);
        }
        edit.setBehalfNo(payNotice.getPlatOrderNum());
        // Bookkeeping runs only when the update succeeded and the new status is 4; status 6 only
        // updates the record here.
        Boolean res = loggerWithdrawalService.edit(edit);
        if (res) {
            // 代付成功记账处理
            if (edit.getStatus() == 4) {
                // The player is reloaded so the success helper works with the current stored
                // record, together with the current system configuration.
                BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
                BallPayBehalfServiceImpl.onWithdrawalSuccess(
                        withdrawal,
                        player,
                        ballPlayerService,
                        ballBalanceChangeService,
                        bankCardService,
                        basePlayerService,
                        ballPlayerReportService,
                        ballPlayerGroupReportService,
                        systemConfigService.getSystemConfig(),
                        loggerCalendarService, ballWithdrawalRiskService);
            }
        }

    }

}
