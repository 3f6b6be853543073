/*
 * Connects the platform to one payment gateway for deposits, safe-box deposits, payouts and the
 * gateway's later notices about each. Outbound calls (requestPayUrl, behalfRequest) build a
 * form-encoded field map and sign it. The signature is the MD5 of the string SignUtil.sortData
 * builds from the fields, plus "&key=" and the merchant key. The signed map is posted through
 * restHttpsUtil and the JSON reply is read into PayParamBackDtoWD. The callbacks recompute that
 * signature, check an IP whitelist and take a short-lived Redis key per order before changing any
 * record. payCallBack hands orders with certain prefixes to safeRecharge.
 */
package com.evredor.ball.service.pay.dza;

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
import com.evredor.ball.bean.dto.api.dza.wd.PayCallBackDtoWD;
import com.evredor.ball.bean.dto.api.dza.wd.PayParamBackDtoWD;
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
import com.evredor.ball.service.pay.impl.PlayerPayServiceImplXD;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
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
public class PlayerPayServiceImplWd implements IPlayerPayServiceWd {
    /**
     * One logger shared by every method here; rejected callbacks leave their only trace in it,
     * because callers get the same answer either way.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource IBallVipService vipService;

    @Autowired PlayerServiceImpl playerService;
    @Autowired RedisUtil redisUtil;

    @Autowired BasePlayerService basePlayerService;
    @Autowired IBallLoggerRechargeService loggerRechargeService;
    @Autowired IBallSystemConfigService systemConfigService;
    @Autowired IBallPaymentManagementService paymentManagementService;
    @Autowired private WebSocketManager webSocketManager;
    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;
    @Autowired
    private IBallBankService ballBankService;
    @Autowired private IBallLoggerWithdrawalService loggerWithdrawalService;

    @Autowired private IBallPayBehalfService payBehalfService;
    @Autowired IBallPlayerService ballPlayerService;
    @Autowired IBallBankCardService bankCardService;
    @Autowired IBallPlayerReportService ballPlayerReportService;
    @Autowired IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    private SomeConfig someConfig;
    @Resource IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Autowired RestHttpsUtil restHttpsUtil;

    //创建支付连接
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, final Double money, final String orderId, BallPaymentManagement payType, int country) {
        // The record is built first but saved only after the gateway returns a link; a blank link
        // returns code 103 and nothing is stored. money.intValue() truncates, so 150.75 is sent as
        // "150", which requestPayUrl then formats with format2.
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
        //第三方请求支付链接
        String payUrl = requestPayUrl(payType,PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        // The same "UrlAddress" map is stored on the record and returned to the client.
        Map map = new HashMap();
        map.put("UrlAddress",payUrl);
        build.setPayUrl(map);
        playerService.rechargeEditSuperName(currentUser, build);
        //设置成功了返回
        return BaseResponse.successWithData(map);
    }

    //获取安全订单
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {
        //设置订单
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);

        //是否开启测试成功
        if( someConfig.getApiSwitch()!=null ){
            // When apiSwitch is set, testRecharge may answer on its own; a null result falls
            // through to the real gateway request.
            BaseResponse baseResponse = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
            if (baseResponse!=null) {
                return baseResponse;
            }
        }

        //请求支付链接
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        //设置返回值
        Map map = new HashMap();
        map.put("UrlAddress",payUrl);
        build.setPayUrl(map);

        // The insert is expected to fill in the id; a null id is answered with the same 103 code
        // as a missing link.
        loggerSafeRechargeService.insert(build);
        if (build.getId()!=null) {
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        String url = paymentManagement.getUstdServer();
        try {
            // 将参数交由请求方法，通过Condent-Type为x-www-form-urlencoded的方式进行传参
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            // The field order here does not decide the signature, since sortData builds the signed
            // string. "sign" is added only after the hash, so it is never part of its own input.
            data.add("partnerid", paymentManagement.getMerchantNo());
            data.add("amount", BigDecimalUtil.format2(Double.valueOf(payParam.getAmount())));
            data.add("paytype", paymentManagement.getPaymentCode());
            data.add("notifyurl",paymentManagement.getUstdCallback());
            data.add("orderid", payParam.getOrderNo());
            String s = SignUtil.sortData(data.toSingleValueMap());
            s = s + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            data.add("sign", sign);
            apiLog.info("WD:{},请求签名数据：{},提交数据:{}", payParam, sign, data.toSingleValueMap());
            // Posted as x-www-form-urlencoded; timeouts, unparsable replies and any other
            // exception in this block are caught below and yield an empty string, which callers
            // treat as "no link".
            String response = restHttpsUtil.doPost(url, data,  MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("WD请求支付响应:{}", response);
            PayParamBackDtoWD payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWD.class);
            // Only a reply with status "200" and a non-blank url counts as success.
            if (!"200".equals(payCallBackDto.getStatus())) {
                return "";
            }
            String url2 = payCallBackDto.getUrl();
            if (StringUtils.isBlank(url2)) {
                return "";
            }
            apiLog.info("WD请求支付成功:{}", url2);
            return url2;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String payCallBack(PayCallBackDtoWD payNotice) {
        apiLog.info("WD支付回调：{}", payNotice);
        try {
            // 支付不成功,不处理
            if (!"1".equals(payNotice.getStatus())) {
                return "success";
            }
            // These prefixes mark safe-box orders, which live in the safe recharge log rather than
            // the recharge log, so they take a separate path.
            if( payNotice.getOrderid().startsWith("SADWD") || payNotice.getOrderid().startsWith("SAKWD") || payNotice.getOrderid().startsWith("SAIWK") ){
                return  safeRecharge(payNotice);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderid());
            if (payOrder == null) {
                return "success";
            }
            // 查询钱包信息
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType()==1?1:11,payOrder.getOrderNo(),payOrder.getPlayerId());
            if (byOrderId!=null) {
                return "success";
            }
            // 查询支付信息
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The order's payment channel must have pay type 88, 91 or 93, the same set checked by
            // safeRecharge and behalfCallBack; otherwise the notice is logged and dropped.
            if (
                    !(
                            paymentManagement.getPayType() == 88 || paymentManagement.getPayType().intValue() == 91 || paymentManagement.getPayType().intValue() == 93
                    )
            ) {
                apiLog.info("WD订单支付与回调不匹配{}", payOrder);
                return "success";
            }


            // The signature covers only category, status, msg, orderid and amount. extInfo and
            // sign are left out, and the channel's key is appended just as in requestPayUrl.
            Map<String,Object> data = new HashMap<>();
            data.put("category", payNotice.getCategory());
            data.put("status",payNotice.getStatus());
            data.put("msg",payNotice.getMsg());
            data.put("orderid",payNotice.getOrderid());
            data.put("amount",payNotice.getAmount());
            String s = SignUtil.sortData(data);
            s = s + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s);
            if (!sign.equals(payNotice.getSign())) {
                apiLog.info("WD支付回调:签名失败", payNotice);
                return "success";
            }
            if (
                    !StringUtils.isBlank(paymentManagement.getWhiteIp()) &&
                            !"null".equals(paymentManagement.getWhiteIp()) &&
                            !paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())
            ) {
                return "success";
            }
            // 用redis key防止同一订单的回调被并发重复处理
            String key = "player_pay_callback:" + payNotice.getOrderid();
            // 获取过期时间
            long o = redisUtil.getExpire(key);
            // A TTL of 0 or more, or -1 (key with no expiry), means the key exists, so another
            // notice for this order is in progress or was just handled. The -1 case also gets a
            // 3-second expiry so the key cannot block the order forever. Only other negative
            // replies, such as Redis's -2 for a missing key, go on.
            if (o >= 0 || o == -1) {
                if (o == -1) {
                    // key没有过期时间时补设过期时间
                    redisUtil.expire(key, 3);
                }
                return "success";
            }

            // The TTL check and incr are separate calls, so two notices can both pass the check;
            // incr settles it, because only the first caller sees 1. The 5-second expiry then
            // frees the key. The same prefix is used by safeRecharge and behalfCallBack, so they
            // share one lock space per order number.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }

            //失败和成功的时候,都不允许再次操作
            if(payOrder.getStatus().intValue()==2 || payOrder.getStatus().intValue()==3){
                return "success";
            }
            // The credited amount is what the notice reports, not what was requested. The amount
            // string is parsed, multiplied by PLAYER_MONEY_UNIT and cut to a long, so any fraction
            // left after scaling is dropped.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()),BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            // Status 2 and moneyReal are written first; onIndSuccess receives the edit result
            // along with the services it needs to finish the credit.
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return "success";
        }
    }

    /**
     * Repeats payCallBack's checks against the safe recharge log. Duplicates are found through
     * safeChangeService with type 1. It does not set a status itself; it stores the reported
     * amount and hands the record to editRe.
     */
    private String safeRecharge(PayCallBackDtoWD payNotice) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderid());
        if (payOrder==null) {
            return "success";
        }
        // 查询钱包信息
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1,payOrder.getOrderNo(),payOrder.getPlayerId());
        if (byOrderId!=null) {
            return "success";
        }
        //查询支付信息
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (
                !(
                        paymentManagement.getPayType() == 88 || paymentManagement.getPayType().intValue() == 91 || paymentManagement.getPayType().intValue() == 93
                )
        ) {
            apiLog.info("WD订单支付与回调不匹配{}", payOrder);
            return "success";
        }


        Map<String,Object> data = new HashMap<>();
        data.put("category", payNotice.getCategory());
        data.put("status",payNotice.getStatus());
        data.put("msg",payNotice.getMsg());
        data.put("orderid",payNotice.getOrderid());
        data.put("amount",payNotice.getAmount());
        String s = SignUtil.sortData(data);
        s = s + "&key=" + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(s);
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("WD支付回调:签名失败", payNotice);
            return "success";
        }
        if (
                !StringUtils.isBlank(paymentManagement.getWhiteIp()) &&
                        !"null".equals(paymentManagement.getWhiteIp()) &&
                        !paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())
        ) {
            return "success";
        }
        // 用redis key防止同一订单的回调被并发重复处理
        String key = "player_pay_callback:" + payNotice.getOrderid();
        // 获取过期时间
        long o = redisUtil.getExpire(key);
        if (o >= 0 || o == -1) {
            if (o == -1) {
                // key没有过期时间时补设过期时间
                redisUtil.expire(key, 3);
            }
            return "success";
        }

        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return "success";
        }

        //失败和成功的时候,都不允许再次操作
        if(payOrder.getStatus().intValue()==2 || payOrder.getStatus().intValue()==3){
            return "success";
        }

        // moneyParam keeps the gateway's amount string as sent, unscaled.
        payOrder.setMoneyParam(payNotice.getAmount() );
        loggerSafeRechargeService.editRe(payOrder);

        return "success";
    }
    //代付请求
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String,Object> behalfMap,int country){
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {

            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            // usdtMoney is held in player units, so it is divided by PLAYER_MONEY_UNIT and
            // formatted with format2 before sending.
            String div = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));

            payMap.add("partnerid",ballPayBehalf.getMerchantNo());
            payMap.add("orderid",withdrawal.getOrderNo());
            payMap.add("amount",div);
            payMap.add("paytype",ballPayBehalf.getDocumentType());
            payMap.add("cardnumber",bankCard.getCardNumber());
            payMap.add("accountname",bankCard.getCardName());

            // bankname depends on country: 1 and 2 send fixed values. For 3, a card with areaType
            // -1 sends its city; any other card is looked up by the behalf's areaId and the card's
            // bank name. Other country values send no bankname.
            if( country == 1){
                payMap.add("bankname","M-pesa");
            }else if( country == 2){
                payMap.add("bankname","Alex Sample");
            }else if (country == 3) {
                if (bankCard.getAreaType()!=null && bankCard.getAreaType().intValue()==-1) {
                    payMap.add("bankname", bankCard.getCity());
                }else {
                    //查询银行信息
                    Long areaId = ballPayBehalf.getAreaId();
                    List<BallBank> byName = ballBankService.findByName(areaId,bankCard.getBankName());
                    // No matching bank fails with "e31" before any request is made; the first
                    // match's bankCname is used.
                    if (byName==null||byName.isEmpty()) {
                        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                    }
                    BallBank ballBank = byName.get(0);
                    payMap.add("bankname", ballBank.getBankCname());
                }
            }

            payMap.add("notifyurl",ballPayBehalf.getLocalCallback());
            // Signed the same way as deposit requests, but with the payout channel's key.
            String s = SignUtil.sortData(payMap.toSingleValueMap());
            s = s + "&key=" + ballPayBehalf.getPaymentKey();
            payMap.add("sign", PasswordUtil.genMd5(s));
            apiLog.info("WD请求代付数据：{},签名:{}", payMap,payMap.getFirst("sign"));
            // 将参数交由请求方法，通过Condent-Type为x-www-form-urlencoded的方式进行传参
            String response = restHttpsUtil.doPost(url, payMap,  MediaType.APPLICATION_FORM_URLENCODED);
            // behalfMap is filled in for the caller with the signed request and the raw reply;
            // timeouts also set "timeout" to 1.
            behalfMap.put("req", payMap);
            behalfMap.put("res",response);
            apiLog.info("WD请求代付:{}:{}", response,withdrawal.getOrderNo());

            PayParamBackDtoWD payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoWD.class);
            // Status "1" moves the withdrawal to 5 and records the behalf id and time, clearing
            // remarkFail. Any other status saves the gateway's msg as remarkFail and returns a
            // success-shaped response carrying the reply object's text.
            if ("1".equals( payCallBackDto.getStatus())) {
                //更新提现记录 status=5
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg","e64"));
            }
            //失败信息
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
            return BaseResponse.successWithMsg(String.valueOf(payCallBackDto));
        }catch (ResourceAccessException e){
            behalfMap.put("timeout",1);
            behalfMap.put("res",e.getMessage());
            failMessage =e.getMessage();
        }catch (SocketTimeoutException e){
            behalfMap.put("timeout",1);
            behalfMap.put("res",e.getMessage());
            failMessage =e.getMessage();
        }catch (Exception e){
            e.printStackTrace();
            behalfMap.put("res",e.getMessage());
            failMessage =e.getMessage();
            // Messages over 250 characters keep only their first 250 before being stored as
            // remarkFail; a 300-character message loses its last 50.
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;

            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
        }
        return BaseResponse.failedWithMsg("error["+failMessage+"]");
    }

    //代付回调
    @Override
    public  void behalfCallBack(PayCallBackDtoWD payNotice){
        apiLog.info("WD代付回调:{}",payNotice);
        // Unknown orders, status 8 and an existing type-12 balance change for this order all end
        // the callback with nothing written.
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderid());
        if (withdrawal==null) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }

        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12,withdrawal.getOrderNo(),withdrawal.getPlayerId());
        if (byOrderId!=null) {
            return;
        }

        // The payout channel recorded on the withdrawal must have payType2 88, 91 or 93.
        BallPayBehalf byId = payBehalfService.findById(withdrawal.getBehalfId());
        if (
                !(
                        byId.getPayType2().intValue() == 88 || byId.getPayType2().intValue() == 91 || byId.getPayType2().intValue() == 93
                )
        ) {
            apiLog.info("WD代付订单支付与回调不匹配{}", withdrawal);
            return;
        }
        // Same whiteIp rule as deposits; extInfo is logged here as the request IP.
        if (
                byId!=null && !StringUtils.isBlank(byId.getWhiteIp()) &&
                        !"null".equals(byId.getWhiteIp()) &&
                        !byId.getWhiteIp().contains(payNotice.getExtInfo())
        ) {
            apiLog.info("WD代付,请求IP限制:{}",payNotice.getExtInfo());
            return;
        }



        // Same signed fields as deposit notices, checked with the payout channel's key.
        Map<String,Object> data = new HashMap<>();
        data.put("category", payNotice.getCategory());
        data.put("status",payNotice.getStatus());
        data.put("msg",payNotice.getMsg());
        data.put("orderid",payNotice.getOrderid());
        data.put("amount",payNotice.getAmount());
        String s = SignUtil.sortData(data);
        s = s + "&key=" + byId.getPaymentKey();
        String sign = PasswordUtil.genMd5(s);
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("WD代付回调:签名失败", payNotice);
            return;
        }


        // Same per-order Redis guard as the deposit callbacks, using the same key prefix.
        String key = "player_pay_callback:" + payNotice.getOrderid();
        // 获取过期时间
        long o5 = redisUtil.getExpire(key);
        if (o5 >= 0 || o5 == -1) {
            if (o5 == -1) {
                // key没有过期时间时补设过期时间
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;
        }

        //防止 重复调用
        if (withdrawal.getStatus() ==4) {
            apiLog.info("WD代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());

        // 4成功 6失败
        if ("1".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else if ("2".equals(payNotice.getStatus())) {
            edit.setStatus(6);
        } else {
            //未知状态不处理
            return;
        }
        // behalfNo is set to the notice's orderid, the same number used to find the withdrawal.
        edit.setBehalfNo(payNotice.getOrderid());
        Boolean res =  loggerWithdrawalService.edit(edit);
        // 代付成功后处理
        if (res && edit.getStatus().intValue()==4) {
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
                    systemConfigService.getSystemConfig(),loggerCalendarService,ballWithdrawalRiskService
            );
        }
    }

}
