/*
 * Connects player deposits and withdrawals to an external payment gateway and handles the notices
 * it sends back. Deposit requests build a recharge record, call requestPayUrl to post a signed
 * form that returns a checkout URL, and save the record only once a URL comes back. Withdrawals go
 * out through requestPayUrlIn2Pay, which picks card fields by region type, posts a signed form and
 * marks the withdrawal as sent. The gateway later calls payCallBack for deposits, which hands some
 * order prefixes to safeRecharge, and payCallBackIn2 for withdrawals. All three handlers check the
 * order, pay type, MD5 signature and optional IP list, then take a short Redis key on the order
 * number before changing any state.
 */
package com.evredor.ball.service.pay.impl;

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
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.in2.In2BehalfCallBack;
import com.evredor.ball.bean.dto.api.ind.in2.In2BehalfResponse;
import com.evredor.ball.bean.dto.api.ind.in2.In2PayCallBack;
import com.evredor.ball.bean.dto.api.ind.in2.In2PayResponse;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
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
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPayBehalfServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceIN2;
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
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplIN2 implements IPlayerPayServiceIN2 {
    /**
     * The named logger "API_LOG" receives every outgoing request, gateway reply and callback trace
     * in this class, so gateway traffic can be followed in one log.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    PlayerServiceImpl playerService;

    /**
     * Holds the short-lived per-order keys that stop two callbacks for the same order from being
     * processed at the same time.
     */
    @Autowired
    RedisUtil redisUtil;

    @Autowired
    BasePlayerService basePlayerService;

    @Autowired
    IBallLoggerRechargeService loggerRechargeService;
    @Autowired
    RestHttpsUtil restHttpsUtil;
    @Autowired
    private IBallSystemConfigService systemConfigService;
    @Autowired
    IBallPaymentManagementService paymentManagementService;

    @Autowired
    private WebSocketManager webSocketManager;

    @Autowired
    private IApiService apiService;

    @Autowired
    private BallAdminService adminService;

    @Autowired
    private IBallBalanceChangeService ballBalanceChangeService;

    @Autowired
    private IBallBankService ballBankService;

    @Autowired
    IBallBankCardService bankCardService;
    @Autowired
    IBallPlayerReportService ballPlayerReportService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;
    @Autowired
    IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Resource
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    /**
     * Only its apiSwitch is read here: when it is non-null, getPayUrlSafe first offers the order
     * to WowiSignUtil.testRecharge.
     */
    @Resource
    private SomeConfig someConfig;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    /**
     * Receives the withdrawal status, failure remarks and gateway order numbers from both the
     * payout request and its callback.
     */
    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired
    private IBallPayBehalfService payBehalfService;
    @Autowired
    IBallPlayerService ballPlayerService;

    /**
     * Builds the recharge record in memory, asks the gateway for a checkout URL and persists the
     * record only when a URL comes back, so a failed request leaves no order behind. The amount is
     * cut to whole units before it is sent, so 250.9 becomes "250".
     */
    @Override
    public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {
        // 保存充值订单
        BallLoggerRecharge build = PlayerServiceImpl
                .getBallLoggerRecharge(currentUser, money, orderId, payType);

        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue()))
                .username(currentUser.getUserId().toString()).build(),country);
        // A blank URL stands for every gateway failure, because requestPayUrl turns exceptions,
        // non-zero codes and a missing url into an empty string.
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        // The URL is stored on the record as a one-entry map under "UrlAddress", and the same map
        // is returned to the client.
        build.setPayUrl(map);
        // rechargeEditSuperName does the saving; build has not been written anywhere before this
        // call.
        playerService.rechargeEditSuperName(currentUser, build);
        return BaseResponse.successWithData(map);
    }

    //安全
    @Override
    public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType, int country) {
        // Follows the same flow as getPayUrl but for the separate safe-recharge record, which is
        // stored through loggerSafeRechargeService instead.
        BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
        //测试
        if (someConfig.getApiSwitch() != null) {
            // A non-null response from testRecharge ends the request here without contacting the
            // gateway; a null response falls through to the normal flow.
            BaseResponse map = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
            if (map != null) {
                return map;
            }
        }

        String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue()))
                .username(currentUser.getUserId().toString()).build(),country);
        if (StringUtils.isBlank(payUrl)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        Map map = new HashMap();
        map.put("UrlAddress", payUrl);
        build.setPayUrl(map);
        loggerSafeRechargeService.insert(build);
        // insert is expected to fill in the id; a null id afterwards is reported with the same 103
        // error as a missing URL.
        if (build.getId() != null) {
            return BaseResponse.successWithData(map);
        } else {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
    }

    /**
     * Posts a form-encoded, MD5-signed order to the payment's ustdServer and returns data.url from
     * the JSON reply. Any exception, a non-zero code or a blank url yields "", which callers treat
     * as failure.
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest,int country) {
        String url = paymentManagement.getUstdServer();
        try {
            // The millisecond timestamp is one of the signed fields, so the signature differs on
            // every call.
            String date = String.valueOf(System.currentTimeMillis());

            MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
            data.add("merchantid", paymentManagement.getMerchantNo());
            data.add("out_trade_no", payRequest.getOrderNo());
            data.add("notify_url", paymentManagement.getUstdCallback());//上游回调地址
            data.add("timestamp", date);
            // country decides which customer and amount fields are sent. Case 0 also adds
            // reply_type, and case 2 adds country_prefix and sends total_fee as a whole number.
            // The other cases send total_fee through BigDecimalUtil.format2. Any other value adds
            // none of these fields, so the form then carries no total_fee.
            switch (country) {
                case 0:
                    data.add("reply_type", "URL");
                    data.add("customer_name", "Kdkkf");
                    data.add("customer_mobile", "9123456789");
                    data.add("total_fee", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));
                    break;
                case 1:
                    data.add("customer_name", "Fdkkf");
                    data.add("customer_mobile", "03312345678");
                    data.add("total_fee", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));
                    break;
                case 2:
                    data.add("customer_name", "Kabda");
                    data.add("customer_mobile", "2250712345678");
                    data.add("country_prefix", "225");
                    // Here an amount string of "150" is sent as the integer 150 rather than as a
                    // formatted decimal string.
                    data.add("total_fee", Double.valueOf(payRequest.getAmount()).intValue());
                    break;
                case 3:
                    data.add("customer_name", "Aoilaji");
                    data.add("customer_mobile", "998123456789");
                    data.add("total_fee", BigDecimalUtil.format2(Double.valueOf(payRequest.getAmount())));
                    break;
            }

            // It is added after the switch so that every country sends it and the signature covers
            // it.
            data.add("customer_email", "payer@shop.example");


            // To sign, SignUtil.sortData joins the fields collected so far into one string,
            // "&key=" and the merchant payment key are appended, and the MD5 is lowercased. sign
            // is added only after that, so it never signs itself, and any field added after this
            // line would be sent unsigned.
            String s = SignUtil.sortData(data.toSingleValueMap());
            s = s + "&key=" + paymentManagement.getPaymentKey();
            String sign = PasswordUtil.genMd5(s).toLowerCase();
            data.add("sign", sign);
            apiLog.info("IN2:{},请求签名数据：{},请求:{}", payRequest, sign, data.toSingleValueMap());
            String response = restHttpsUtil.doPost(url, data, MediaType.APPLICATION_FORM_URLENCODED);
            apiLog.info("IN2请求支付响应:{}", response);
            In2PayResponse payCallBackDto = JsonUtil.fromJson(response, In2PayResponse.class);
            // Only code 0 counts as accepted; the reply's data is then read as a map that holds
            // url.
            if (payCallBackDto.getCode() != 0) {
                return "";
            }
            String url1 = (String) payCallBackDto.getData().get("url");
            if (StringUtils.isBlank(url1)) return "";

            return url1;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Handles deposit notices. Every path, including exceptions, answers "success", so the reply
     * never tells the gateway that a notice was rejected; rejections show up only in the log or
     * not at all.
     */
    @Override
    public String payCallBack(In2PayCallBack payNotice) {
        apiLog.info("IN2支付回调：{}", payNotice);
        try {
            // Notices other than payin_success are acknowledged and ignored, and no failed-deposit
            // state is written.
            if (!"payin_success".equals(payNotice.getStatus())) {
                return "success";
            }
            // Order numbers starting with SANK or SAURA belong to safe-recharge records and are
            // settled by safeRecharge instead of through the normal recharge table.
            if (payNotice.getOut_trade_no().startsWith("SANK") || payNotice.getOut_trade_no().startsWith("SAURA")) {
                return safeRecharge(payNotice);
            }
            BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOut_trade_no());
            if (payOrder == null) {
                return "success";
            }
            // An existing balance change for this order means it was already credited. The change
            // type looked up depends on the record: a record of type 1 checks change type 1, and
            // any other type checks 11.
            BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            // The payment that created the order must have pay type 19, 33, 64 or 97, the only
            // types this handler accepts; otherwise the notice is dropped.
            if (paymentManagement.getPayType() != 19 && paymentManagement.getPayType() != 33 && paymentManagement.getPayType() != 64&& paymentManagement.getPayType() != 97) {
                apiLog.info("IN2订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            // The signature is recomputed from exactly these seven notice fields and the stored
            // payment key, using the same sort, append and MD5 scheme as requestPayUrl. A mismatch
            // drops the notice.
            Map<String, Object> data = new HashMap<>();
            data.put("status", payNotice.getStatus());
            data.put("merchantid", payNotice.getMerchantid());
            data.put("out_trade_no", payNotice.getOut_trade_no());
            data.put("total_fee", payNotice.getTotal_fee());
            data.put("poundage", payNotice.getPoundage());
            data.put("account_fee", payNotice.getAccount_fee());
            data.put("order_number", payNotice.getOrder_number());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toLowerCase();
            if (!s.equals(payNotice.getSign())) {
                apiLog.info("IN2支付回调:签名失败", payNotice);
                return "success";
            }
            // A blank whiteIp or the literal text "null" turns the check off. Otherwise the
            // notice's ext value must appear somewhere inside the whiteIp string, which is a
            // substring match rather than a comparison per address.
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())) {

            } else if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            // safeRecharge and payCallBackIn2 use the same key prefix, so all three handlers
            // serialize on the order number alone.
            String key = "player_pay_callback:" + payNotice.getOut_trade_no();
            long expireTime = redisUtil.getExpire(key);
            // getExpire is read first, and any value of -1 or more is taken as another callback
            // already holding this order. A key at -1 has no lifetime, so it is given 3 seconds
            // and cannot block later notices forever.
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            // incr closes the gap between the check and the write: if two notices both passed the
            // check, only the one whose increment returns 1 goes on. The 5-second expiry releases
            // the key afterwards without an explicit delete.
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            // A status of 2 or 3 stops processing. Status 2 is what this handler itself writes, so
            // a repeated notice that arrives after the key expires ends here.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            // The gateway's total_fee is converted to stored units by multiplying it by
            // PLAYER_MONEY_UNIT and truncating to long, so "500.00" with a unit of U becomes
            // 500·U. The credited amount comes from the notice, not from the amount originally
            // requested.
            Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getTotal_fee()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
            boolean editRes = loggerRechargeService.edit(edit);
            // PlayerPayServiceImplXD.onIndSuccess does the remaining work and is handed both the
            // edited record and editRes.
            PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return "success";
        }

    }


    //安全
    private String safeRecharge(In2PayCallBack payNotice) {
        // Settles a safe-recharge notice with the same checks as payCallBack: order lookup, an
        // existing safe change, pay type, signature, whiteIp and the shared Redis key. The caller
        // has already confirmed payin_success.
        try {
            BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOut_trade_no());
            if (payOrder == null) {
                return "success";
            }
            // A safe change of type 1 for this order means the deposit was already applied.
            BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
            if (byOrderId != null) {
                return "success";
            }
            BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
            if (paymentManagement.getPayType() != 19 && paymentManagement.getPayType() != 33 && paymentManagement.getPayType() != 64&& paymentManagement.getPayType() != 97) {
                apiLog.info("IN2订单支付与回调不匹配{}", payOrder);
                return "success";
            }
            Map<String, Object> data = new HashMap<>();
            data.put("status", payNotice.getStatus());
            data.put("merchantid", payNotice.getMerchantid());
            data.put("out_trade_no", payNotice.getOut_trade_no());
            data.put("total_fee", payNotice.getTotal_fee());
            data.put("poundage", payNotice.getPoundage());
            data.put("account_fee", payNotice.getAccount_fee());
            data.put("order_number", payNotice.getOrder_number());
            String s1 = SignUtil.sortData(data);
            s1 = s1 + "&key=" + paymentManagement.getPaymentKey();
            String s = PasswordUtil.genMd5(s1).toLowerCase();
            if (!s.equals(payNotice.getSign())) {
                apiLog.info("IN2支付回调:签名失败", payNotice);
                return "success";
            }
            if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())) {

            } else if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
                return "success";
            }
            String key = "player_pay_callback:" + payNotice.getOut_trade_no();
            long expireTime = redisUtil.getExpire(key);
            if (expireTime >= -1) {
                if (expireTime == -1) {
                    redisUtil.expire(key, 3);
                }
                return "success";
            }
            long incr = redisUtil.incr(key, 1);
            redisUtil.expire(key, 5);
            if (incr > 1) {
                return "success";
            }
            // Unlike payCallBack, no status or converted amount is written here: the raw total_fee
            // string is set as moneyParam and the record is passed to editRe.
            if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
                return "success";
            }
            payOrder.setMoneyParam(payNotice.getTotal_fee());
            loggerSafeRechargeService.editRe(payOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "success";
    }

    /**
     * Sends one withdrawal to the payout API, and type picks the regional field set from 1 to 4.
     * behalfMap belongs to the caller and receives the sent form under req, the raw reply under
     * res, and timeout=1 on network failures. When the gateway accepts the request, the withdrawal
     * moves to status 5 with the gateway's order number.
     */
    @Override
    public BaseResponse requestPayUrlIn2Pay(BallPayBehalf ballPayBehalf,
                                            BallLoggerWithdrawal withdrawal,
                                            BallBankCard bankCard,
                                            int type, Map<String, Object> behalfMap) {
        String url = ballPayBehalf.getServerUrl();
        String failMessage = null;

        try {
            String date = String.valueOf(System.currentTimeMillis());
            MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
            // usdtMoney is stored in player money units, so it is divided by PLAYER_MONEY_UNIT and
            // formatted before it is sent. Types 3 and 4 may later overwrite total_fee with its
            // whole-number part.
            String div = BigDecimalUtil.formatNumber(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));

            payMap.add("merchantid", ballPayBehalf.getMerchantNo());
            payMap.add("out_trade_no", withdrawal.getOrderNo());

            payMap.add("total_fee", div);
            payMap.add("notify_url", ballPayBehalf.getLocalCallback());//下游回调地址
            payMap.add("timestamp", date);

            // Type 1 always sends documentType as payment_mode. IMPS or a blank mode sends
            // account_number plus ifsc taken from backEncoding; any other non-blank mode sends the
            // card number as upi_handle.
            if (type == 1) {
                payMap.add("payment_mode", ballPayBehalf.getDocumentType());
                if (!"IMPS".equals(ballPayBehalf.getDocumentType())) {
                    if (!StringUtils.isBlank(ballPayBehalf.getDocumentType())) {
                        payMap.add("upi_handle", bankCard.getCardNumber());
                    } else {
                        payMap.add("account_number", bankCard.getCardNumber());
                        payMap.add("ifsc", bankCard.getBackEncoding());
                    }
                } else {
                    payMap.add("account_number", bankCard.getCardNumber());
                    payMap.add("ifsc", bankCard.getBackEncoding());
                }
                // The customer name and email are random on every request: a name of 8 to 12
                // letters, and a lowercased mailbox name of 4 to 6 letters.
                payMap.add("customer_name", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(8, 12)));
                payMap.add("customer_email", UUIDUtil.getRandomUsernameNoNum(TimeUtil.getRandomNum(4, 6)).toLowerCase() + "@gmail.com");
            } else if (type == 2) {
                payMap.add("cnic", "123456789");

                if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                    if (bankCard.getCity().equalsIgnoreCase("JAZZCASH")) {
                        payMap.add("bank_code", "094");
                    } else if (bankCard.getCity().equalsIgnoreCase("Easypaisa")) {
                        payMap.add("bank_code", "027");
                    }

                } else {
                    Long areaId = ballPayBehalf.getAreaId();
                    List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                    if (banks == null || banks.isEmpty()) {
                        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                    }
                    BallBank bank = banks.get(0);
                    payMap.add("bank_code", bank.getBankCode());
                }
                payMap.add("account_number", bankCard.getCardNumber());
                payMap.add("customer_name", bankCard.getCardName());
                payMap.add("customer_email", bankCard.getCardName().replaceAll("\\s", "") + "@gmail.com");

            } else if (type == 3) {
                // Type 3 uses the same split. Wallet cards map four city names to codes 1, 2, 3
                // and 6, add the country prefix and send an integer amount, so "1200.75" becomes
                // 1200. Bank cards use the area bank lookup and keep the formatted amount.
                if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                    if (bankCard.getCity().equalsIgnoreCase("orange")) {
                        payMap.add("bank_code", "1");
                    } else if (bankCard.getCity().equalsIgnoreCase("momo(mtn)")) {
                        payMap.add("bank_code", "2");
                    } else if (bankCard.getCity().equalsIgnoreCase("moov")) {
                        payMap.add("bank_code", "3");
                    } else if (bankCard.getCity().equalsIgnoreCase("Wave")) {
                        payMap.add("bank_code", "6");
                    }
                    payMap.add("country_prefix", "225");

                    payMap.add("account_number", bankCard.getCardNumber());
                    payMap.add("customer_name", bankCard.getCardName());
                    payMap.add("customer_email", bankCard.getCardName().replaceAll("\\s", "") + "@gmail.com");
                    // set replaces the total_fee added earlier; with add, the form would carry two
                    // values while toSingleValueMap signs only the first.
                    payMap.set("total_fee", Double.valueOf(div).intValue());

                } else {
                    Long areaId = ballPayBehalf.getAreaId();
                    List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
                    if (banks == null || banks.isEmpty()) {
                        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
                    }  //没有bankcode
                    BallBank bank = banks.get(0);
                    payMap.add("bank_code", bank.getBankCode());
                    payMap.add("account_number", bankCard.getCardNumber());
                    payMap.add("customer_name", bankCard.getCardName());
                    payMap.add("customer_email", bankCard.getCardName().replaceAll("\\s", "") + "@gmail.com");
                }
            } else if (type == 4) {
                payMap.add("account_number", bankCard.getCardNumber());
                payMap.add("customer_name", bankCard.getCardName());
                payMap.add("customer_email", bankCard.getCardName().replaceAll("\\s", "") + "@gmail.com");

                if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
                    payMap.add("mode", 2);
                    payMap.add("bank_code", bankCard.getCity());
                    payMap.set("total_fee", Double.valueOf(div).intValue());
                } else {
                    payMap.add("mode", 1);
                }

            }
            // customer_mobile is a fixed number per type; a type outside 1 to 4 gets no card or
            // customer fields at all.
            if (type == 1) {
                payMap.add("customer_mobile", "911234567890");
            } else if (type == 2) {
                payMap.add("customer_mobile", "921234567890");
            } else if (type == 3) {
                payMap.add("customer_mobile", "2250712345678");
            } else if (type == 4) {
                payMap.add("customer_mobile", "998123456789");
            }


            // The form is signed after every field is in, with the behalf's own payment key, using
            // the same sort, append and MD5 scheme as deposits.
            String s = SignUtil.sortData(payMap.toSingleValueMap());
            s = s + "&key=" + ballPayBehalf.getPaymentKey();
            payMap.add("sign", PasswordUtil.genMd5(s).toLowerCase());
            apiLog.info("IN2请求代付:{},签名：{}", payMap, payMap.getFirst("sign"));
            // The request goes into behalfMap before posting, so the caller still has it if the
            // call throws.
            behalfMap.put("req", payMap);
            String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
            behalfMap.put("res", response);
            apiLog.info("IN2请求代付:{}:{}", response, withdrawal.getOrderNo());
            In2BehalfResponse payCallBackDto = JsonUtil.fromJson(response, In2BehalfResponse.class);
            // Code 0 means accepted. The gateway order number is taken from data.orderNumber when
            // data is a map; otherwise behalfNo stays empty.
            if (payCallBackDto.getCode() == 0) {
                Object data = payCallBackDto.getData();
                String behalfNo = "";
                if (data instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) data;
                    Object orderNumber = dataMap.get("orderNumber");
                    if (orderNumber != null && !StringUtils.isBlank(orderNumber.toString())) {
                        behalfNo = orderNumber.toString();
                    }
                }
                // Status 5 is written together with the chosen behalf's id and the send time, and
                // remarkFail is cleared to an empty string.
                BallLoggerWithdrawal build2 = BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
                        .usdtMoney(withdrawal.getUsdtMoney())
                        .usdtRate(withdrawal.getUsdtRate())
                        .remarkFail("")
                        .behalfId(ballPayBehalf.getId())
                        .behalfTime(System.currentTimeMillis())
                        .behalfNo(behalfNo)
                        .build();
                loggerWithdrawalService.edit(build2);
                return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
            } else {
                BallLoggerWithdrawal build1 = BallLoggerWithdrawal.builder()
                        .id(withdrawal.getId())
                        .remarkFail(payCallBackDto.getMessage()).build();
                loggerWithdrawalService.edit(build1);
                return BaseResponse.successWithMsg(payCallBackDto.getMessage());
            }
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
            behalfMap.put("res", e.getMessage());
            failMessage = e.getMessage();
            failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
            BallLoggerWithdrawal build1 = BallLoggerWithdrawal.builder()
                    .id(withdrawal.getId())
                    .remarkFail(failMessage).build();
            loggerWithdrawalService.edit(build1);

        }
        // Only the catch blocks reach this line. The message is wrapped as "error[...]", giving
        // "error[null]" when the exception had no message.
        return BaseResponse.failedWithMsg("error[" + failMessage + "]");
    }

    /**
     * Handles payout notices and stops without a reply at each check: a missing order, status 8,
     * an existing balance change of type 12, a behalf pay type outside 19, 33, 64 and 97, the
     * whiteIp check, the signature or the shared Redis key.
     */
    @Override
    public void payCallBackIn2(In2BehalfCallBack payNotice) {
        apiLog.info("In2代付回调:{}", payNotice);
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOut_trade_no());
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
        // The behalf is the one recorded on the withdrawal when it was sent, so the key and
        // whiteIp come from the channel that sent it.
        BallPayBehalf byId = payBehalfService.findById(withdrawal.getBehalfId());
        if (byId.getPayType2() != 19 && byId.getPayType2() != 33 && byId.getPayType2() != 64&& byId.getPayType2() != 97) {
            apiLog.info("In2代付订单支付与回调不匹配{}", withdrawal);
            return;
        }

        //白名单
        if (byId != null) {
            if (StringUtils.isBlank(byId.getWhiteIp()) || "null".equals(byId.getWhiteIp())) {

            } else if (!byId.getWhiteIp().contains(payNotice.getExt())) {
                apiLog.info("In2代付,请求IP限制:{}", payNotice.getExt());
                return;
            }
        }


        // Ten fields are signed here, including fail_info, utr and is_reverse, which the deposit
        // notice does not carry.
        Map<String, Object> data = new HashMap<>();
        data.put("order_number", payNotice.getOrder_number());
        data.put("status", payNotice.getStatus());
        data.put("merchantid", payNotice.getMerchantid());
        data.put("out_trade_no", payNotice.getOut_trade_no());
        data.put("total_fee", payNotice.getTotal_fee());
        data.put("poundage", payNotice.getPoundage());
        data.put("account_fee", payNotice.getAccount_fee());
        data.put("fail_info", payNotice.getFail_info());
        data.put("utr", payNotice.getUtr());
        data.put("is_reverse", payNotice.getIs_reverse());
        String s1 = SignUtil.sortData(data);
        s1 = s1 + "&key=" + byId.getPaymentKey();
        String s = PasswordUtil.genMd5(s1).toLowerCase();
        if (!s.equals(payNotice.getSign())) {
            apiLog.info("In2代付回调:签名失败", payNotice);
            return;
        }

        String key = "player_pay_callback:" + payNotice.getOut_trade_no();
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) {
            if (expireTime == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return;

        }

        // The check runs against the record loaded at the start, and 4 is the status this handler
        // writes on success.
        if (withdrawal.getStatus() == 4) {
            apiLog.info("In2代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");//操作人
        edit.setUpdatedAt(System.currentTimeMillis());//操作时间
        // payout_success maps to 4 and payout_fail to 6; any other status returns before anything
        // is written.
        if ("payout_success".equals(payNotice.getStatus())) {
            edit.setStatus(4);
        } else if ("payout_fail".equals(payNotice.getStatus())) {
            edit.setStatus(6);
        } else {
            return;
        }
        // The gateway's order_number replaces behalfNo on both success and failure.
        edit.setBehalfNo(payNotice.getOrder_number());
        Boolean res = loggerWithdrawalService.edit(edit);
        // Only a successful edit to status 4 triggers onWithdrawalSuccess, with the freshly loaded
        // player and the current system config; status 6 only updates the withdrawal record here.
        if (res && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,
                    player,
                    ballPlayerService,
                    ballBalanceChangeService,
                    bankCardService,
                    basePlayerService,
                    ballPlayerReportService,
                    ballPlayerGroupReportService,
                    systemConfigService.getSystemConfig(),
                    loggerCalendarService,
                    ballWithdrawalRiskService);
        }
    }
}
