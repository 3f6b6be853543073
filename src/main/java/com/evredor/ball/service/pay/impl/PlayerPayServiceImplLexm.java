/*
 * Builds a signed payment request for one gateway and handles that gateway's asynchronous
 * callback. requestPayUrl assembles form fields from the payment configuration and the order
 * parameters. It signs them with MD5 over the sorted fields plus the merchant key, posts them, and
 * returns the pay link or an empty string. payCallBack runs a chain of guards: recharge order
 * lookup, existing balance change, channel type, signature, optional allow list and a short Redis
 * lock. It then marks the order paid and passes the finishing work to
 * PlayerPayServiceImplXD.onIndSuccess. Both methods catch every exception and return a fixed
 * value.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.lexm.PayCallBackDtoLexm;
import com.evredor.ball.bean.dto.api.lexm.PayResponseLexm;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceLexm;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class PlayerPayServiceImplLexm implements IPlayerPayServiceLexm {
    @Autowired
    private static IApiService apiService;
    @Autowired
    private static BallAdminService adminService;
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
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
    RestHttpsUtil restHttpsUtil;

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            //加密
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            // The order date is the current time formatted in UTC.
            String time = TimeUtil.longToYmdTimeZone("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
            payMap.add("version", "1.0");
            payMap.add("mch_id", paymentManagement.getMerchantNo());
            payMap.add("notify_url", paymentManagement.getUstdCallback());
            payMap.add("mch_order_no", payParam.getOrderNo());
            payMap.add("pay_type", paymentManagement.getPaymentCode());
            payMap.add("trade_amount", payParam.getAmount());
            payMap.add("order_date", time);
            payMap.add("goods_name", paymentManagement.getGoodsName());
            // The signature is computed before sign and sign_type are added, so those two fields
            // are left out of the signed string; toSingleValueMap keeps the first value for each
            // key.
            String signStr = SignUtil.sortData(payMap.toSingleValueMap());
            signStr = signStr + "&key=" + paymentManagement.getPaymentKey();

            // The outgoing signature is sent as lowercase hex.
            String sign = PasswordUtil.genMd5(signStr).toLowerCase();
            payMap.add("sign", sign);
            payMap.add("sign_type","MD5");

            apiLog.info("LEXMPAY请求支付数据：{}", payMap);

            // The body is sent form-urlencoded and the reply is parsed as JSON; a null or
            // unparsable reply throws and ends in the catch, which returns an empty string.
            String response = restHttpsUtil.doPost(url,payMap, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("LEXMPAY请求支付地址:{}", response);
            PayResponseLexm payCallBackDto = JsonUtil.fromJson(response, PayResponseLexm.class);

            // Both respCode "SUCCESS" and tradeResult "1" are required; either one failing yields
            // an empty string rather than a link.
            if (!"SUCCESS".equals(payCallBackDto.getRespCode()) || !"1".equals(payCallBackDto.getTradeResult()) ) {
                return "";
            }
            if (StringUtils.isBlank(payCallBackDto.getPayInfo())) {
                return "";
            }

            return payCallBackDto.getPayInfo();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";
    }

    @Override
    public String payCallBack(PayCallBackDtoLexm payNotice) {
        apiLog.info("LEXMPAY支付回调：{}", payNotice);
        try {
            // A notice that does not report trade result "1" is acknowledged and changes nothing.
            if (!"1".equals(payNotice.getTradeResult())) {
                return "success";
            }

            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMchOrderNo());
            if (payOrder == null) {
                apiLog.info("LEXMPAY无法找到支付订单");
                return "success";
            }
            // Order type 1 maps to balance change type 1 and every other type to 11; an existing
            // change for this order means it was already credited.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            // 已经有增加记录
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's channel must have pay type 30, or the notice is treated as belonging to
            // another gateway.
            if (paymentManagement.getPayType() != 30) {
                apiLog.info("LEXMPAY订单支付与回调不匹配{}", payOrder);
                return "success";
            }

            //加密
            Map<String, Object> payMap = new HashMap<>();
            payMap.put("mchId", payNotice.getMchId());
            payMap.put("mchOrderNo", payNotice.getMchOrderNo());
            payMap.put("oriAmount", payNotice.getOriAmount());
            payMap.put("amount", payNotice.getAmount());
            payMap.put("orderDate", payNotice.getOrderDate());
            payMap.put("orderNo", payNotice.getOrderNo());
            payMap.put("tradeResult", payNotice.getTradeResult());
            String signStr = SignUtil.sortData(payMap);
            signStr = signStr + "&key=" + paymentManagement.getPaymentKey();

            String sign = PasswordUtil.genMd5(signStr);
            if(!sign.equals(payNotice.getSign())) {
                apiLog.info("LEXMPAY支付回调:签名失败", payNotice);
                return "success";
            }

            // The allow list is skipped when it is blank or the literal "null"; otherwise extInfo
            // must appear as a substring of it.
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())) {
                return "success";
            }
            // Redis guard per merchant order: when two callbacks race, only the one whose incr
            // returns 1 goes on. The key expires after 5 seconds, so a later repeat relies on the
            // status and balance change checks.
            String key = "player_pay_callback:" + payNotice.getMchOrderNo();
            Object o = redisUtil.get(key);
            if (o != null) {
                return "success";
            }
            long incr = redisUtil.incr(key, 1L);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return "success";
            }

            // Status 2 is the value this method writes, so 2 or 3 means the order is already
            // settled.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }

            // The credited amount is oriAmount, not amount, truncated by longValue: "100.75"
            // becomes 100.
            Double mul = Double.valueOf(payNotice.getOriAmount());
            BallLoggerRecharge edit = BallLoggerRecharge.builder()
                    .id(payOrder.getId())
                    .status(2)
                    .moneyReal(mul.longValue())
                    .build();
            boolean editRes = loggerRechargeService.edit(edit);

            // The edit result and parsed amount are passed on so the shared handler can finish
            // settlement for this gateway.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every path returns the same acknowledgement, including rejected notices and exceptions.
        return "success";
    }

}
