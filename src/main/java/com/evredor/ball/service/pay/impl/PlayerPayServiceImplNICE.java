/*
 * Handles the NICE payment gateway in two steps: requestPayUrl asks the gateway for a checkout
 * link, and payCallBack later books the gateway's notice against the matching recharge order. Both
 * steps sign the same way. The fields are sorted into a key string, "&key=" plus the payment key
 * is appended, the result is MD5-hashed and upper-cased, and that hash is RSA-signed with the
 * merchant private key or checked with the gateway public key. The callback runs a fixed series of
 * checks and a short Redis lock keyed by order id before it marks the order paid. It then hands
 * the push and follow-up work to PlayerPayServiceImplXD.onIndSuccess.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.ind.nice.NiceRSAUtils;
import com.evredor.ball.bean.dto.api.ind.nice.PayCallBackDtoNice;
import com.evredor.ball.bean.dto.api.ind.nice.PayParamBackDtoNice;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceNICE;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImplNICE implements IPlayerPayServiceNICE {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    PlayerServiceImpl     playerService;
    @Autowired
    RedisUtil             redisUtil;
    @Autowired
    BasePlayerService     basePlayerService;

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


    /**
     * Returns the gateway's pay URL, or an empty string on any failure, so callers only test for
     * blank.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payRequest) {
        String url = paymentManagement.getUstdServer();
        try {
            Map<String,Object> payMap = new HashMap<>();
            payMap.put("merId",paymentManagement.getMerchantNo());
            payMap.put("orderId",payRequest.getOrderNo());
            // The amount string is parsed as a Double before format2, so a non-numeric amount
            // throws here and ends in the catch with an empty result.
            payMap.put("orderAmt", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));
            payMap.put("channel",paymentManagement.getPaymentCode());
            payMap.put("desc","desc");
            payMap.put("ip",paymentManagement.getGoodsName());  // 用ip 字段传递商品名称
            payMap.put("notifyUrl",paymentManagement.getUstdCallback());
            payMap.put("returnUrl",paymentManagement.getReturnUrl());
            payMap.put("nonceStr",UUIDUtil.getUUID());

            // The sign is added to payMap only after the signature is computed, so it never signs
            // itself; the RSA step signs the upper-case MD5 hex text, not the raw field string.
            String signStr = SignUtil.sortData(payMap);
            signStr = signStr + "&key="+paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(signStr).toUpperCase();
            String sign = NiceRSAUtils.buildRSASignByPrivateKey(s, paymentManagement.getPrivateKey());
            payMap.put("sign",sign);
            apiLog.info("NICE请求支付数据：{}",payMap);
            // The signed map goes out as a JSON body.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));

            apiLog.info("NICE请求支付地址:{}",response);
            PayParamBackDtoNice payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoNice.class);
            // Only code "1" counts as accepted. A different code, data that is not a JSON object,
            // or a missing or blank payurl each give "".
            if (!"1".equals(payCallBackDto.getCode())) {
                return "";
            }
            Object data = payCallBackDto.getData();
            if (!(data instanceof Map)) {
                return "";
            }
            Map<String, Object> result = (Map<String, Object>)data;
            Object link = result.get("payurl");
            if (link == null || StringUtils.isBlank(link.toString())) {
                return "";
            }
            return link.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Always answers "OK" or "success"; an order is credited only when it passes every check below
     * in this order.
     */
    @Override
    public String payCallBack(PayCallBackDtoNice payCallBackDto) {
        // status 支付状态，1：支付成功
        apiLog.info("NICE支付回调：{}",payCallBackDto);
        try {
            if("1".equals(payCallBackDto.getStatus())){

                // Unknown order numbers are still acknowledged, so the gateway gets a reply even
                // for orders this system never created.
                BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderId());
                if (payOrder == null) {
                    apiLog.info("NICE无法找到支付订单");
                    return "OK";
                }
                // The change type looked up is 1 when the order type is 1 and 11 otherwise; an
                // existing balance-change row means this order was already credited.
                BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() ==1?1:11, payOrder.getOrderNo(),payOrder.getPlayerId());
                if(byOrderId != null){
                    return "OK";
                }


                BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
                // The order must belong to a channel whose payType is 29. A missing channel row
                // makes getPayType throw, and the catch answers "OK".
                if (paymentManagement.getPayType() != 29) {
                    apiLog.info("NICE订单支付与回调不匹配{}",payOrder);
                    return "success";
                }
                // Rebuilds the signed string from the seven callback fields with the same sort,
                // key and MD5 scheme as the request, then checks the gateway's sign with the
                // channel public key.
                Map<String,Object> data = new HashMap<>();
                data.put("merId",payCallBackDto.getMerId());
                data.put("orderId",payCallBackDto.getOrderId());
                data.put("sysOrderId",payCallBackDto.getSysOrderId());
                data.put("desc",payCallBackDto.getDesc());
                data.put("orderAmt",payCallBackDto.getOrderAmt());
                data.put("status",payCallBackDto.getStatus());
                data.put("nonceStr",payCallBackDto.getNonceStr());
                String s1 = SignUtil.sortData(data);
                s1 = s1 + "&key="+paymentManagement.getPaymentKey();

                String s = PasswordUtil.genMd5(s1).toUpperCase();
                boolean b = NiceRSAUtils.buildRSAverifyByPublicKey(s,paymentManagement.getPublicKey(),payCallBackDto.getSign());
                if (!b) {
                    apiLog.info("NICE支付回调:签名失败",payCallBackDto);
                    return "success";
                }
                // The whitelist applies only when whiteIp is set and is not the literal text
                // "null". It is a substring test against extInfo.
                if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())){
                    if(!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())){
                        // 回调IP不在白名单
                        return "OK";
                    }
                }
                // 回调防重锁
                String key = "player_pay_callback:" + payCallBackDto.getOrderId();
                // Following Redis TTL conventions, a result of -1 or more means the key already
                // exists. A key with no expiry (-1) gets 3 seconds so it cannot stay stuck, and
                // the caller backs off.
                long expire = redisUtil.getExpire(key); 
                if (expire >= -1) {
                    if (expire == -1) {
                        redisUtil.expire(key, 3);
                    }
                    return "OK";
                }
                // Two callers can both see the key missing. incr gives the first 1 and the second
                // 2, so only the first goes on; the 5-second expiry frees the key afterwards.
                long curr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5);
                if (curr > 1) {
                    return "OK";
                }

                // 订单已处理
                if((payOrder.getStatus() == 2 ) || (payOrder.getStatus() == 3)){
                    return "OK";
                }
                // orderAmt is a string from the notice; it is scaled by PLAYER_MONEY_UNIT and
                // later cut to a long by longValue, dropping any fraction.
                Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getOrderAmt()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                // The update touches only status (2) and moneyReal on this id; onIndSuccess gets
                // the original row, the edit and whether the update succeeded.
                BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
                boolean editRes = loggerRechargeService.edit(edit);
                // 推送
                PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
                return"OK";
            } else {
                return "OK";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are swallowed and still answered "OK", so a failed booking is not reported to
            // the gateway.
            return "OK";
        }
    }
}
