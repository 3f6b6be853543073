/*
 * Connects player deposits and withdrawals to one external payment gateway. Deposit requests,
 * normal and safe-box, build a recharge log, post an MD5-signed form to the channel's server and
 * store the returned pay URL. The gateway's deposit notice comes back through payCallBack, which
 * routes SAJUH-prefixed orders to the safe-box path and otherwise checks channel, signature,
 * whitelist and a Redis lock before crediting the order. Withdrawals go out through behalfRequest,
 * which signs and posts the payout and moves the withdrawal log on. They finish in behalfCallBack,
 * which runs the same kind of checks before marking the withdrawal complete or rejected. All three
 * callback flows share the Redis key prefix player_pay_callback: plus the order number, so
 * repeated notices for one order number that arrive close together are dropped.
 */
package com.evredor.ball.service.pay.dza;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.dza.juhe.BehalfCallBackDtoJuhe;
import com.evredor.ball.bean.dto.api.dza.juhe.PayParamBackDtoJuhe;
import com.evredor.ball.bean.dto.api.egy.ous.OusBehalfResponse;
import com.evredor.ball.bean.dto.api.egy.ous.OusPayCallBack;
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
import com.evredor.ball.utils.HttpUtil;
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
public class PlayerPayServiceImplJuhe implements IPlayerPayServiceJuhe {
    /**
     * Gateway traffic is written to the shared logger named API_LOG instead of a class logger, so
     * requests, responses and callbacks for this channel sit with the other API logs.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Resource
    IBallVipService vipService;
    @Autowired
    PlayerServiceImpl playerService;
    @Autowired
    RedisUtil redisUtil;
    //玩家
    @Autowired
    BasePlayerService basePlayerService;
    //充值
    @Autowired
    IBallLoggerRechargeService loggerRechargeService;
    //系统设置
    @Autowired
    IBallSystemConfigService systemConfigService;
    //三方支付管理
    @Autowired
    IBallPaymentManagementService paymentManagementService;
    @Autowired
    private WebSocketManager webSocketManager;
    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;
    @Autowired
    private IBallBankService ballBankService;
    //提现
    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    //代付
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
    /**
     * Used for the form-encoded deposit request; the payout request goes through the static
     * HttpUtil instead.
     */
    @Autowired
    RestHttpsUtil restHttpsUtil;

    /**
     * Creates the recharge log first but stores it only once the gateway has returned a non-blank
     * pay URL, so a failed request leaves no record and the player gets error code 103. The amount
     * is cut to whole units before sending: a money of 100.75 goes out as "100". On success the
     * URL is kept on the log under UrlAddress, and the same map is returned to the player.
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String
            orderId, BallPaymentManagement payType) {
        BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser,
                money, orderId, payType);
        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId).amount(String.valueOf(money.intValue()))
                .build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil
                    .responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        // rechargeEditSuperName persists the log together with its URL; it is the only write in
        // this method.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    /**
     * Same flow as getPayUrl but for the safe-box log, which is saved with
     * loggerSafeRechargeService.insert. When apiSwitch is set, WowiSignUtil.testRecharge gets the
     * first chance to answer, and any non-null response it returns ends the call before the
     * gateway is contacted.
     */
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String
            orderId, BallPaymentManagement payType) {
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(
                currentUser, money, orderId, payType);
        if (someConfig.getApiSwitch()!=null){
            BaseResponse map = WowiSignUtil.testRecharge(build,
                    loggerSafeRechargeService);
            if (map!=null){
                return map;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
                .orderNo(orderId).amount(String.valueOf(money.intValue()))
                .build());
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil
                    .responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // An unset id after insert is taken as a failed save and reported with the same 103 error
        // as a missing URL, although the gateway has already issued the URL.
        if (build.getId()!=null){
            return BaseResponse.successWithData(map);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil
                .responseMessage("", "rechargeUrlError"));

    }

    /**
     * Returns the gateway's pay URL, or an empty string for any failure: a code other than 200, a
     * blank URL, or any exception thrown while building, sending or parsing. Callers only test for
     * blank, so the cause is visible only in the logs and the stack trace.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
        // The request goes to the channel's ustdServer address, and the notify address sent is
        // ustdCallback, so both must be configured on the payment record.
        String url = paymentManagement.getUstdServer();
        try {
            String date = TimeUtil.longToStringYmd(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss");
            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("pay_memberid",paymentManagement.getMerchantNo());//商户编号
            data.add("pay_orderid",payParam.getOrderNo());//商户订单号
            data.add("pay_applydate",date);//请求时间
            data.add("pay_bankcode",paymentManagement.getPaymentCode());//银行代码

            data.add("pay_notifyurl",paymentManagement.getUstdCallback());//异步回调地址
            data.add("pay_callbackurl",paymentManagement.getReturnUrl());//同步返回地址

            // The amount text from the caller is parsed back to a double and formatted by
            // BigDecimalUtil.format2 before signing, so the signed value and the sent value are
            // the same text.
            data.add("pay_amount",BigDecimalUtil.format2(Double.valueOf(payParam.getAmount())));//订单金额
            // The signature covers every field added so far, sorted by SignUtil.sortData, with the
            // payment key appended directly and no separator; the MD5 is upper-cased. pay_md5sign
            // and pay_productname are added after this point, so neither is part of the signed
            // text.
            String signSource = SignUtil.sortData(data.toSingleValueMap());
            signSource = signSource+paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signSource).toUpperCase();
            data.add("pay_md5sign",sign);//签名sign
            data.add("pay_productname",paymentManagement.getGoodsName());//商品名称

            apiLog.info("JUHE:{},请求签名数据：{},提交数据:{}",payParam,sign,data.toSingleValueMap());
            String response = restHttpsUtil.doPost(url,data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("JUHE请求支付响应:{}",response);
            // A null response or JSON that cannot be parsed ends in the catch block and yields an
            // empty string.
            PayParamBackDtoJuhe payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoJuhe.class);

            if (!"200".equals(payCallBackDto.getCode())) {
                return "";
            }

            String payUrlResult = payCallBackDto.getPayUrl();
            if (StringUtils.isBlank(payUrlResult)) {
                return "";
            }
            apiLog.info("JUHE请求支付成功:{}",payUrlResult);
            return payUrlResult;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Handles the deposit notice. Every path, including a thrown exception, answers the plain text
     * success, so the gateway gets the same reply whether the notice was applied, ignored or
     * failed. Checks run in a fixed order: return code, safe-box routing, order lookup, existing
     * balance change, channel type, signature, IP whitelist, Redis lock and order status. Only a
     * notice passing all of them credits the order.
     */
    @Override
    public String payCallBack(OusPayCallBack payNotice) {
        apiLog.info("JUHE支付回调：{}",payNotice);
        try {
            // A notice whose returncode is not 00 is acknowledged without touching the order.
            if (!"00".equals(payNotice.getReturncode())) {
                return "success";
            }

            // Order numbers with this prefix belong to safe-box recharges and are handled entirely
            // by safeRecharge, which returns its own reply.
            if(payNotice.getOrderid().startsWith("SAJUH")){
                return safeRecharge(payNotice);
            }

            //** 获取到充值订单；
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderid());
            if (payOrder == null) {
                return "success";
            }

            // A balance change already logged for this order and player means it was credited
            // before. The change type looked up is 1 when the recharge type is 1, and 11 for any
            // other type.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType()==1?1:11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The recharge must have been placed through a pay type 86 channel; a notice for an
            // order made on another channel is logged and dropped.
            if (paymentManagement.getPayType() != 86) {
                apiLog.info("JUHE订单支付与回调不匹配{}", payOrder);
                return "success";
            }



            // The callback signature is rebuilt from these six notice fields only, sorted, with
            // &key= and the payment key appended. The request signature appends the key without
            // that prefix. No field outside this map affects the check.
            Map<String,Object> data = new HashMap<>();
            data.put("memberid",payNotice.getMemberid());
            data.put("orderid", payNotice.getOrderid());
            data.put("transaction_id",payNotice.getTransaction_id());
            data.put("amount",payNotice.getAmount());
            data.put("datetime",payNotice.getDatetime());
            data.put("returncode", payNotice.getReturncode());
            String signSource = SignUtil.sortData(data);
            signSource = signSource+ "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(signSource).toUpperCase();
            if(!sign.equals(payNotice.getSign())){
                apiLog.info("JUHE支付回调:签名失败", payNotice);
                return "success";
            }
            //** 判断请求IP是否异常；
            if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
                // The whitelist check applies only when whiteIp is non-blank and not the text
                // null; the notice passes when that whitelist text contains the ext value carried
                // by the notice.
                if(!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                    return "success";
                }
            }
            //防重复回调；
            String key = "player_pay_callback:" + payNotice.getOrderid();
            // Redis lock: a remaining lifetime of -1 or more is treated as the key already
            // existing, and a key with no expiry (-1) is given 3 seconds so it cannot block the
            // order forever. Otherwise the counter is incremented and given 5 seconds; a result
            // above 1 means another notice for the same order number got in between the read and
            // the increment.
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3L);
                }
                return "success";
            } else {
                long incr = redisUtil.incr(key, 1);
                redisUtil.expire(key, 5L);
                if (incr > 1) {
                    return "success";
                }
            }
            // Status 2 or 3 means the order is already settled, so a notice arriving after the
            // lock has expired still does not credit twice.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            // The notice amount, not the ordered amount, is credited: it is multiplied by
            // PLAYER_MONEY_UNIT and truncated with longValue into moneyReal.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT);
            // The order is set to status 2. PlayerPayServiceImplXD.onIndSuccess then applies the
            // balance and report changes, and it receives editRes so it can tell whether the order
            // update succeeded.
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).
                    status(2).moneyReal(mul.longValue()).build();
            //** 更新订单；
            boolean editRes = loggerRechargeService.edit(edit);
            //** 修改玩家的金额，稽查报表；
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService,
                    loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "success";
    }

    /**
     * Safe-box counterpart of the deposit notice, reached only for SAJUH orders after the return
     * code check. It repeats the lookup, existing-change (type 1 in the safe change log), channel,
     * signature, whitelist, lock and status checks, then hands the order to editRe with the notice
     * amount.
     */
    private String safeRecharge(OusPayCallBack payNotice) throws ParseException, IOException, ToBalanceNotEnoughException{
        BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderid());
        if (payOrder == null) {
            return "success";
        }
        BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1,
                payOrder.getOrderNo(), payOrder.getPlayerId());
        if (byOrderId != null) {
            return "success";
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
        if (paymentManagement.getPayType() != 86) {
            apiLog.info("JUHE订单支付与回调不匹配{}", payOrder);
            return "success";
        }



        Map<String,Object> data = new HashMap<>();
        data.put("memberid",payNotice.getMemberid());
        data.put("orderid", payNotice.getOrderid());
        data.put("transaction_id",payNotice.getTransaction_id());
        data.put("amount",payNotice.getAmount());
        data.put("datetime",payNotice.getDatetime());
        data.put("returncode", payNotice.getReturncode());
        String signSource = SignUtil.sortData(data);
        signSource = signSource+ "&key=" + paymentManagement.getPaymentKey();
        String sign = PasswordUtil.genMd5(signSource).toUpperCase();
        if(!sign.equals(payNotice.getSign())){
            apiLog.info("JUHE支付回调:签名失败", payNotice);
            return "success";
        }
        //** 判断请求IP是否异常；
        if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
            if(!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
        }
        //防重复回调；
        String key = "player_pay_callback:" + payNotice.getOrderid();
        // Uses the same key prefix as deposit notices, so normal and safe-box notices compete for
        // one lock only when they carry the same order number.
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3L);
            }
            return "success";
        } else {
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return "success";
            }
        }
        if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
            return "success";
        }
        // The amount is stored as the raw notice string in moneyParam. This method sets no status
        // itself, so crediting and the status update depend on editRe.
        payOrder.setMoneyParam(payNotice.getAmount());
        loggerSafeRechargeService.editRe(payOrder);
        return "success";
    }

    /**
     * Sends one payout for a withdrawal and records the outcome on its log. behalfMap belongs to
     * the caller and receives the request under req, the raw response or the error message under
     * res, and timeout=1 when the call timed out. Only a status of success in the reply moves the
     * withdrawal on; any other reply has its msg stored as the failure remark.
     */
    @Override
    public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal,
                                      BallBankCard bankCard, Map<String, Object> behalfMap) {
        //商家提交
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;
        try {
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            // usdtMoney is held in player money units and is divided by PLAYER_MONEY_UNIT into the
            // amount text sent as money.
            String div = BigDecimalUtil.formatNumber(BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT));
            payMap.add("mchid",ballPayBehalf.getMerchantNo());//商家号
            payMap.add("out_trade_no",withdrawal.getOrderNo());//订单号
            payMap.add("accountname",bankCard.getCardName());//收款人的姓名
            payMap.add("bankname","Baridi Mob");//银行名称
            payMap.add("notify_url",ballPayBehalf.getLocalCallback());//代付回调
            payMap.add("cardnumber",bankCard.getCardNumber());//卡号
            payMap.add("money",div);//金额
            // The bank name is fixed and subbranch repeats the card number, so both appear in the
            // signed text.
            payMap.add("subbranch",bankCard.getCardNumber());//支行，填卡号
            // Signed like the deposit request: sorted fields plus the key with no separator, MD5
            // upper-cased. pay_md5sign is added after signing.
            String signSource = SignUtil.sortData(payMap.toSingleValueMap());
            signSource +=ballPayBehalf.getPaymentKey();
            payMap.add("pay_md5sign",PasswordUtil.genMd5(signSource).toUpperCase());//签名
            apiLog.info("JUHE请求代付数据：{},签名:{}",payMap,payMap.getFirst("pay_md5sign"));
            behalfMap.put("req", payMap);
            // Unlike the deposit request, the payout is posted as a JSON body of the single-valued
            // map through HttpUtil rather than as a form.
            String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap.toSingleValueMap()));
            behalfMap.put("res", response);
            apiLog.info("JUHE请求代付:{}:{}",response,withdrawal.getOrderNo());
            OusBehalfResponse payCallBackDto = JsonUtil.fromJson(response, OusBehalfResponse.class);
            if ("success".equals(payCallBackDto.getStatus())) {
                // Status 5 together with the channel id, the time and the gateway transaction_id
                // as behalfNo ties the withdrawal to this channel, which behalfCallBack later
                // reads back through behalfId.
                loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
                        .status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis())
                        .behalfNo(payCallBackDto.getTransaction_id())
                        .build());
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            }
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId()).remarkFail(String.valueOf(payCallBackDto.getMsg())).build());
            // A rejected payout is answered with successWithMsg carrying the parsed reply's text,
            // while the error paths below end in failedWithMsg.
            return BaseResponse.successWithMsg(String.valueOf(payCallBackDto));
        } catch (ResourceAccessException ex) {
            //连接超时
            behalfMap.put("timeout", 1);
            // Timeouts leave the withdrawal log unchanged and only flag timeout in behalfMap, so
            // the caller can tell them apart from other failures.
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (SocketTimeoutException ex) {
            //Read timed out
            behalfMap.put("timeout", 1);
            behalfMap.put("res", ex.getMessage());
            failMessage = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            // Other failures are stored as the remark, cut to the first 250 characters; a
            // 300-character message keeps characters 0 to 249.
            failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            loggerWithdrawalService.edit(BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage).build());
        }

        // Reached only from the catch blocks; failMessage holds the exception message.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Handles the payout notice and returns nothing, so every rejection is silent apart from the
     * logs. Checks run as: withdrawal found, status not 8, no type 12 balance change, channel pay
     * type 86, IP whitelist, signature, Redis lock, and status not already 4.
     */
    @Override
    public void behalfCallBack(BehalfCallBackDtoJuhe payNotice) {
        apiLog.info("JUHE代付回调:{}", payNotice);
        //** 获取到提现订单；
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderid());
        if (withdrawal == null ) {
            return;
        }
        if (withdrawal.getStatus() == 8) {
            return;
        }
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        // The channel is found through the behalfId written by behalfRequest, and its payType2
        // must be 86.
        BallPayBehalf byId = payBehalfService.findById(withdrawal.getBehalfId());

        if(byId.getPayType2()!=86){
            apiLog.info("JUHE代付订单支付与回调不匹配{}",withdrawal);
            return;
        }
        //** 判断请求IP是否异常；
        if (byId != null && !StringUtils.isBlank(byId.getWhiteIp()) && !"null".equals(byId.getWhiteIp())) {
            if(!byId.getWhiteIp().contains(payNotice.getExtInfo())) {
                apiLog.info("JUHE代付,请求IP限制:{}", payNotice.getExtInfo());
                return;
            }
        }

        // Only status, orderid and moeny are signed, sorted, with the key appended without a
        // separator; the field name moeny is used as the notice carries it.
        Map<String,Object> data = new HashMap<>();
        data.put("status", payNotice.getStatus());
        data.put("orderid",payNotice.getOrderid());
        data.put("moeny",payNotice.getMoeny());
        String signSource = SignUtil.sortData(data);
        signSource +=byId.getPaymentKey();
        String sign = PasswordUtil.genMd5(signSource).toUpperCase();
        if (!sign.equals(payNotice.getSign())) {
            apiLog.info("JUHE代付回调:签名失败", payNotice);
            return;
        }

        //防重复回调；
        String key = "player_pay_callback:" + payNotice.getOrderid();
        // Same Redis lock as the deposit notice, sharing its key prefix.
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3L);
            }
            return;
        } else {
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5L);
            if (incr > 1) {
                return;
            }
        }
        // Status 4 means the withdrawal is already complete, so a notice arriving after the lock
        // has expired is ignored.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("JUHE代付回调:重复回调");
            return;
        }
        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        // Status 1 maps to 4 and status 2 maps to 6. Any other status returns without writing,
        // leaving the withdrawal as it was so that a later notice can still settle it.
        if ("1".equals(payNotice.getStatus())) {
            edit.setStatus(4);//提现完成
        } else if ("2".equals(payNotice.getStatus())) {
            edit.setStatus(6);//审核驳回
        } else {
            return;
        }
        // behalfNo is overwritten with the notice's orderid, replacing the transaction_id stored
        // when the payout was sent.
        edit.setBehalfNo(payNotice.getOrderid());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Balance, card and report updates run only when the edit succeeded and the withdrawal
        // completed; a rejection to status 6 stops after the status update here.
        if (res && edit.getStatus()==4) {
            BallPlayer player =  basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player,
                    ballPlayerService,ballBalanceChangeService,bankCardService,basePlayerService,ballPlayerReportService,ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(), loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }
}
