/*
 * Links player deposits and withdrawals to the DP payment gateway. Deposits start in getPayUrl or
 * getPayUrlSafe, which build a local order and get a payment URL from requestPayUrl. The gateway
 * later posts to payCallBack, which sends orders prefixed SADP to safeRecharge and books the
 * others through PlayerPayServiceImplXD.onIndSuccess. Withdrawals are sent by behalfRequest and
 * settled by behalfCallBack. Every callback runs the same checks before it changes any record: the
 * order exists and is not already booked, the configured pay type is 56, the MD5 signature
 * matches, the IP whitelist passes, and a short Redis lock keyed by merchant order number is free.
 */
package com.evredor.ball.service.pay.impl;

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
import com.evredor.ball.bean.dto.api.egy.dp.PayCallBackDtoDp;
import com.evredor.ball.bean.dto.api.egy.dp.PayParamBackDtoDp;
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
import com.evredor.ball.service.pay.IPlayerPayServiceDp;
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
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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
public class PlayerPayServiceImplDp implements IPlayerPayServiceDp {

	/**
	 * All gateway requests, replies and callback decisions are written to the logger named
	 * API_LOG.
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
	@Autowired
	RestHttpsUtil restHttpsUtil;

	@Resource
	private IBallLoggerSafeRechargeService loggerSafeRechargeService;
	@Resource
	IBallSafeChangeService safeChangeService;
	@Resource
	private SomeConfig someConfig;
	@Resource
	IBallLoggerCalendarService loggerCalendarService;
	@Resource
	private IBallWithdrawalRiskService ballWithdrawalRiskService;


	@Override
	public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		// The record is built before the gateway call but is only passed to rechargeEditSuperName
		// once a non-blank URL comes back.
		BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
		// The amount is sent as a whole number, because money.intValue() drops the fraction, so
		// 99.9 is requested as "99".
		String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
		}
		// The same raw map is stored on the record and returned to the client, with the URL under
		// the key UrlAddress.
		Map map = new HashMap<>();
		map.put("UrlAddress", payUrl);
		build.setPayUrl(map);
		playerService.rechargeEditSuperName(currentUser, build);
		return BaseResponse.successWithData(map);

	}

	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
		// The gateway endpoint comes from the payment's ustdServer setting.
		String url = paymentManagement.getUstdServer();
		try {
			//请求的时间
			TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
			//请求参数
			MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
			// Parameters go into a LinkedMultiValueMap, and sign is left out until the signature
			// over all the other fields has been computed.
			payMap.add("merchantNo", paymentManagement.getMerchantNo());
			payMap.add("type", paymentManagement.getPaymentCode());
			payMap.add("amount", payParam.getAmount());
			payMap.add("merchantOrderNo", payParam.getOrderNo());
			payMap.add("clientIp", "123.123.123.123");
			payMap.add("returnUrl", paymentManagement.getReturnUrl());
			payMap.add("notifyUrl", paymentManagement.getUstdCallback());

			//生成签名
			String signSource = SignUtil.sortData(payMap.toSingleValueMap());
			apiLog.info("DP请求签名数据：{}", signSource);
			// The key is appended after sortData's string, and the MD5 of the whole string is
			// upper-cased. Callbacks are checked with the same recipe.
			signSource = signSource + "&key=" + paymentManagement.getPaymentKey();
			String sign = PasswordUtil.genMd5(signSource).toUpperCase();
			payMap.add("sign", sign);
			apiLog.info("DP请求支付数据：{}", payMap);

			//开始请求
			String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
			apiLog.info("DP请求支付响应:{}", response);
			// Only code "0" counts as success, and the URL is read from data.payUrl when data is a
			// map. Any other shape, a non-zero code or an exception ends in an empty string, which
			// callers treat as failure.
			PayParamBackDtoDp payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoDp.class);
			if ("0".equals(payCallBackDto.getCode())) {
				return Optional.ofNullable(payCallBackDto.getData())
						.filter(Map.class::isInstance).map(Map.class::cast)
						.map(e -> e.get("payUrl")).map(String::valueOf).orElse("");
			}
		} catch (Exception e) {
			// Errors such as timeouts or unparsable replies are printed and swallowed here.
			e.printStackTrace();
		}
		return "";
	}


	@Override
	public String payCallBack(PayCallBackDtoDp payNotice) {
		apiLog.info("DP支付回调：{}", payNotice);
		try {
			// Notices whose status is not "1" are answered "OK" without touching any record.
			if (!"1".equals(payNotice.getStatus())) {
				return "OK";
			}
			// Order numbers beginning with SADP belong to safe recharges and go down the separate
			// path in safeRecharge.
			if (payNotice.getMerchantOrderNo().startsWith("SADP")) {
				return safeRecharge(payNotice);
			}

			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMerchantOrderNo());
			// Unknown orders, orders already booked and orders from another pay type all get
			// "success" with no changes.
			if (payOrder == null) {
				return "success";
			}
			// The balance change type is 1 for recharge type 1 and 11 for any other type. If one
			// already exists for this order, the credit was already made, so the callback stops
			// before crediting twice.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) {
				return "success";
			}
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// Pay type 56 is the only one this class verifies, so an order made through another
			// channel is logged and ignored.
			if (paymentManagement.getPayType() != 56) {
				apiLog.info("DP订单支付与回调不匹配{}", payOrder);
				return "success";
			}


			//校验签名
			Map<String, Object> data = new HashMap<>();
			// The signed fields are systemOrderNo, merchantOrderNo, amount, realAmount and status.
			// A mismatching sign gets "success" with no change.
			data.put("systemOrderNo", payNotice.getSystemOrderNo());
			data.put("merchantOrderNo", payNotice.getMerchantOrderNo());
			data.put("amount", payNotice.getAmount());
			data.put("realAmount", payNotice.getRealAmount());
			data.put("status", payNotice.getStatus());
			String signSource = SignUtil.sortData(data);
			signSource = signSource + "&key=" + paymentManagement.getPaymentKey();
			String expectedSign = PasswordUtil.genMd5(signSource).toUpperCase();
			if (!expectedSign.equals(payNotice.getSign())) {// 签名错误
				apiLog.info("DP支付回调:签名失败", payNotice);
				return "success";
			}
			// The whitelist check is skipped when whiteIp is blank or the text "null". Otherwise
			// extInfo must appear as a substring of whiteIp.
			if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())) {
				return "success";
			}
			// The key is scoped by merchant order number and uses the same prefix as the payout
			// callback.
			String key = "player_pay_callback:" + payNotice.getMerchantOrderNo();
			// Any expiry value of -1 or more ends the call, and a value of exactly -1 first gets a
			// 3-second expiry so the key cannot stay forever. Only a value below -1 lets
			// processing go on.
			long expireTime = redisUtil.getExpire(key);
			if (expireTime >= -1) {
				if (expireTime == -1) {
					redisUtil.expire(key, 3);
				}
				return "success";
			}

			// 异步 超过5秒不处理
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1) {
				return "success";
			}
			// Orders already in status 2 or 3 are left as they are.
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
				return "success";
			}

			// realAmount is scaled by PLAYER_MONEY_UNIT into the stored unit. With a unit of 1000,
			// "50.5" becomes 50500, and longValue drops any fraction left over.
			Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getRealAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());

			// Status 2 is written with the scaled real amount, and onIndSuccess gets the edit
			// result together with the amount.
			BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
			//记录回调 并更新充值记录
			boolean editRes = loggerRechargeService.edit(edit);
			PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
			return "OK";
		} catch (Exception e) {
			// Any exception, for example a realAmount that is not a number, is printed and still
			// answered "OK".
			e.printStackTrace();
		}
		return "OK";
	}


	/**
	 * Runs the same checks as payCallBack for safe-recharge orders, looking up change type 1 in
	 * the safe change table. Only the end differs: the raw realAmount string is written as
	 * moneyParam and handed to editRe. Every path returns "success", and exceptions propagate to
	 * payCallBack's catch.
	 */
	private String safeRecharge(PayCallBackDtoDp payNotice) throws ParseException, IOException, ToBalanceNotEnoughException {
		BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getMerchantOrderNo());

		if (payOrder == null) {
			return "success";
		}
		BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
		if (byOrderId != null) {
			return "success";
		}
		BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
		if (paymentManagement.getPayType() != 56) {
			apiLog.info("DP订单支付与回调不匹配{}", payOrder);
			return "success";
		}


		//校验签名
		Map<String, Object> data = new HashMap<>();
		data.put("systemOrderNo", payNotice.getSystemOrderNo());
		data.put("merchantOrderNo", payNotice.getMerchantOrderNo());
		data.put("amount", payNotice.getAmount());
		data.put("realAmount", payNotice.getRealAmount());
		data.put("status", payNotice.getStatus());
		String signSource = SignUtil.sortData(data);
		signSource = signSource + "&key=" + paymentManagement.getPaymentKey();
		String expectedSign = PasswordUtil.genMd5(signSource).toUpperCase();
		if (!expectedSign.equals(payNotice.getSign())) {// 签名错误
			apiLog.info("DP支付回调:签名失败", payNotice);
			return "success";
		}
		if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExtInfo())) {
			return "success";
		}
		String key = "player_pay_callback:" + payNotice.getMerchantOrderNo();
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
		// Uses the same status guard as the normal recharge path.
		if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
			return "success";
		}


		payOrder.setMoneyParam(payNotice.getRealAmount());
		loggerSafeRechargeService.editRe(payOrder);
		return "success";
	}

	@Override
	public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
		String url = ballPayBehalf.getServerUrl();
		String failMessage = null;
		// Only cards whose areaType is -1 can be paid out here. A null or any other area fails at
		// once with message key e31 and no gateway call.
		if (bankCard.getAreaType() == null || bankCard.getAreaType() != -1) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
		}
		String merchantOrderNo = withdrawal.getOrderNo();
		try {
			TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
			//请求参数
			MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
			// usdtMoney is held in the scaled unit, so it is divided by PLAYER_MONEY_UNIT and
			// formatted. With a unit of 1000, 123450 becomes 123.45.
			String usdtMoney = BigDecimalUtil.format2(BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));//需要格式化
			payMap.add("merchantNo", ballPayBehalf.getMerchantNo());
			payMap.add("merchantOrderNo", merchantOrderNo);
			payMap.add("amount", usdtMoney);
			// bankCode and bankAccountName are fixed values, and the card number is the only
			// per-player account field sent.
			payMap.add("bankCode", "cw");
			payMap.add("bankAccountNumber", bankCard.getCardNumber());
			if (bankCard.getAreaType() == null || bankCard.getAreaType() != -1) { // 直接返回
				return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
			} else {
				payMap.add("bankAccountName", "Vodafone");
			}

			payMap.add("notifyUrl", ballPayBehalf.getLocalCallback());
			payMap.add("clientIp", "123.123.123.123");
			String signSource = SignUtil.sortData(payMap.toSingleValueMap());
			// Uses the same signing recipe as requestPayUrl, with the payout channel's own key.
			String sign = PasswordUtil.genMd5(signSource + "&key=" + ballPayBehalf.getPaymentKey()).toUpperCase();
			payMap.add("sign", sign);

			apiLog.info("DP请求代付数据：{},{}", payMap, signSource);
			//开始请求
			behalfMap.put("req", payMap);
			String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
			behalfMap.put("res", response);
			apiLog.info("DP请求代付:{}:{}", response, merchantOrderNo);
			PayParamBackDtoDp payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoDp.class);
			// Code "0" moves the withdrawal to status 5 and records the payout channel and send
			// time, keeping usdtMoney and usdtRate. Final settlement waits for behalfCallBack.
			if ("0".equals(payCallBackDto.getCode())) {
				BallLoggerWithdrawal br = BallLoggerWithdrawal.builder()
						.id(withdrawal.getId())
						.status(5)
						.usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate())
						.remarkFail("")
						.behalfId(ballPayBehalf.getId())
						.behalfTime(System.currentTimeMillis()).build();
				loggerWithdrawalService.edit(br);
				return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
			} else {
				// On a refused request only remarkFail is updated, with the gateway's msg, and the
				// status is left unchanged. The returned message is the reply DTO's string form.
				BallLoggerWithdrawal br = BallLoggerWithdrawal.builder()
						.id(withdrawal.getId())
						.remarkFail(String.valueOf(payCallBackDto.getMsg())).build();
				loggerWithdrawalService.edit(br);
				return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
			}
		} catch (ResourceAccessException e) {
			// Timeouts only mark behalfMap and leave the withdrawal record untouched.
			behalfMap.put("timeout", 1);
			behalfMap.put("res", e.getMessage());
			failMessage = e.getMessage();
		} catch (SocketTimeoutException e) {
			behalfMap.put("timeout", 1);
			behalfMap.put("res", e.getMessage());
			failMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			behalfMap.put("res", e.getMessage());
			failMessage = e.getMessage();
			// The message is cut to 250 characters before being stored as remarkFail, so a
			// 300-character message keeps its first 250.
			failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
			BallLoggerWithdrawal br = BallLoggerWithdrawal.builder()
					.id(withdrawal.getId())
					.remarkFail(failMessage).build();
			loggerWithdrawalService.edit(br);
		}
		// Reached only through a caught exception, with the text wrapped as error[...]; a null
		// message shows as error[null].
		return BaseResponse.failedWithMsg("error[" + failMessage + "]");
	}


	@Override
	public void behalfCallBack(PayCallBackDtoDp payNotice) {
		apiLog.info("DP代付回调:{}", payNotice);
		// Unknown orders and withdrawals in status 8 are ignored.
		BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getMerchantOrderNo());
		if (withdrawal == null) {
			return;
		}
		if (withdrawal.getStatus() == 8) {
			return;
		}
		// A balance change of type 12 for this order means the payout was already booked.
		BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());

		if (byOrderId != null) {
			return;
		}

		BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

		// The payout channel must have payType2 56; otherwise the notice is logged and dropped.
		if (ballPayBehalf.getPayType2() != 56) {
			apiLog.info("DP代付订单支付与回调不匹配{}", withdrawal);
			return;
		}

		//IP 限制
		if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
			apiLog.info("DP代付,请求IP限制:{}", payNotice.getExtInfo());
			return;
		}

		// The payout signature covers balance and errorMsg instead of realAmount and uses the
		// payout channel's key.
		Map<String, Object> data = new HashMap<>();
		data.put("systemOrderNo", payNotice.getSystemOrderNo());
		data.put("merchantOrderNo", payNotice.getMerchantOrderNo());
		data.put("amount", payNotice.getAmount());
		data.put("balance", payNotice.getBalance());
		data.put("status", payNotice.getStatus());
		data.put("errorMsg", payNotice.getErrorMsg());
		String signSource = SignUtil.sortData(data);
		signSource = signSource + "&key=" + ballPayBehalf.getPaymentKey();
		String expectedSign = PasswordUtil.genMd5(signSource).toUpperCase();
		if (!expectedSign.equals(payNotice.getSign())) {// 签名错误
			apiLog.info("DP代付回调:签名失败", payNotice);
			return;
		}

		// Applies the same Redis lock as the deposit callback, with the same expiry values.
		String key = "player_pay_callback:" + payNotice.getMerchantOrderNo();
		long expireTime = redisUtil.getExpire(key);
		if (expireTime >= -1) {
			if (expireTime == -1) {
				redisUtil.expire(key, 3);
			}
			return;
		}

		// 异步 超过5秒不处理
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5);
		if (incr > 1) {
			return;
		}
		//提现记录的状态
		if (withdrawal.getStatus() == 4) {
			apiLog.info("DP代付回调:重复回调");
			return;
		}
		BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
		edit.setOker("sys");
		edit.setUpdatedAt(System.currentTimeMillis());
		// Notice status "1" maps to 4 and "2" maps to 6. Any other status is dropped without an
		// update, so a later notice can still settle the order.
		if ("1".equals(payNotice.getStatus())) {
			edit.setStatus(4);
		} else if ("2".equals(payNotice.getStatus())) {
			edit.setStatus(6);
		} else {
			return;
		}

		// behalfNo keeps the gateway's own order number.
		edit.setBehalfNo(payNotice.getSystemOrderNo());
		Boolean res = loggerWithdrawalService.edit(edit);
		// The follow-up runs only when the update succeeded and the new status is 4. A status-6
		// result only changes the withdrawal record here.
		if (res && edit.getStatus() == 4) {
			//提现成功
			BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
			BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player,
					ballPlayerService, ballBalanceChangeService,
					bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService,
					systemConfigService.getSystemConfig(), loggerCalendarService,
					ballWithdrawalRiskService);
		}
	}

	@Override
	public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
		// When apiSwitch is set, testRecharge can answer in place of the gateway. A null result
		// falls through to the normal request.
		if(someConfig.getApiSwitch()!=null){
			BaseResponse map = WowiSignUtil.testRecharge(build,this.loggerSafeRechargeService);
			if(map!=null){
				return map;
			}
		}
		// The amount is truncated to a whole number, the same as in getPayUrl.
		String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).build());
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
		}
		Map map = new HashMap<>();
		map.put("UrlAddress", payUrl);
		build.setPayUrl(map);
		// The safe record is inserted only after a non-blank URL is obtained.
		loggerSafeRechargeService.insert(build);
		if(build.getId()!=null){
			return BaseResponse.successWithData(map);
		}
		return BaseResponse.successWithData(map);
	}
}
