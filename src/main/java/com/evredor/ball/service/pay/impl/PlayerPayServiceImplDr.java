/*
 * Connects player deposits, safe-box deposits and bank payouts to the DR payment gateway.
 * getPayUrl and getPayUrlSafe build a pending order record, get a checkout address from
 * requestPayUrl and return it under UrlAddress. The gateway later calls payCallBack, which hands
 * order ids starting with SADR to safeRecharge and settles the rest as normal deposits.
 * behalfRequest sends a payout for a withdrawal and marks it as sent, and behalfCallBack settles
 * it when the gateway reports back. Every request and callback is signed the same way: the fields
 * joined by SignUtil.sortData, then "&secret=" and the channel key, hashed with MD5. All callbacks
 * share a short-lived Redis key per order id, so repeated notices are dropped.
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
import com.evredor.ball.bean.dto.api.ind.dr.PayCallBackDtoDR;
import com.evredor.ball.bean.dto.api.ind.dr.PayParamBackDtoDR;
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
import com.evredor.ball.service.pay.IPlayerPayServiceDr;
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
import com.evredor.ball.utils.UUIDUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplDr implements IPlayerPayServiceDr {
	/**
	 * Shared by every method here to log gateway requests, responses and callback outcomes under
	 * the API_LOG logger.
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
	RestHttpsUtil restHttpsUtil;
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
	@Resource
	private SomeConfig someConfig;
	@Resource
	IBallLoggerCalendarService loggerCalendarService;
	@Autowired
	private IBallLoggerWithdrawalService loggerWithdrawalService;
	@Autowired
	private IBallPayBehalfService payBehalfService;

	@Autowired
	IBallPlayerService ballPlayerService;

	@Override
	public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		// The recharge record is built before the gateway call. It only reaches
		// rechargeEditSuperName once a non-blank URL has come back, so a failed request hands
		// nothing on.
		BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money,
				orderId, payType);
		//请求支付地址
		String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId)
				.amount(String.valueOf(money.intValue()))
				.build());
		// requestPayUrl returns an empty string on every failure path, so a blank value is the
		// only failure signal, answered with code 103.
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
		}
		Map map = new HashMap();
		map.put("UrlAddress", payUrl);
		build.setPayUrl(map);
		playerService.rechargeEditSuperName(currentUser, build);
		return BaseResponse.successWithData(map);
	}

	@Override
	public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money,
				orderId, payType);
		// When the API switch is set, WowiSignUtil.testRecharge may answer instead of the gateway.
		// A null from it falls through to the real request below.
		if(someConfig.getApiSwitch() != null) {
			BaseResponse map = WowiSignUtil.testRecharge(build, loggerSafeRechargeService);
			if(map != null) {
				return map;
			}
		}
		// 请求支付地址
		String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder().orderNo(orderId)
				.amount(String.valueOf(money.intValue()))
				.build());
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
		}
		Map map = new HashMap();
		map.put("UrlAddress", payUrl);
		build.setPayUrl(map);
		// A null id after insert is treated as a failed save, and the address is withheld even
		// though the gateway already issued it.
		loggerSafeRechargeService.insert(build);
		if (build.getId() != null) {
			return BaseResponse.successWithData(map);
		}
		return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
	}

	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
		String url = paymentManagement.getUstdServer();
		try {
			Map<String, Object> payMap = new HashMap<>();
			payMap.put("appKey", paymentManagement.getMerchantNo());
			payMap.put("callbackUrl", paymentManagement.getUstdCallback());
			// The nonce is the first 14 characters of a fresh UUID string, giving each request a
			// different value.
			payMap.put("nonce", UUIDUtil.getUUID().substring(0, 14));
			payMap.put("orderAmount", payParam.getAmount());
			payMap.put("orderId", payParam.getOrderNo());
			payMap.put("skipUrl", paymentManagement.getReturnUrl());
			// The timestamp is the current time in milliseconds, computed for the Asia/Shanghai
			// zone.
			payMap.put("timestamp", TimeUtil.getNowTimeMill(TimeZone.getTimeZone("Asia/Shanghai")));
			payMap.put("payMode",paymentManagement.getPaymentCode());
			// The sign is computed over every field above before "sign" itself is added, so the
			// key is never part of its own input. The MD5 hex is uppercased.
			String signStr = SignUtil.sortData(payMap) + "&secret=" + paymentManagement.getPaymentKey();
			String s = PasswordUtil.genMd5(signStr);
			payMap.put("sign", s.toUpperCase());
			apiLog.info("DR请求支付数据：{},签名:{}", payMap, payMap.get("sign"));
			String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
			apiLog.info("DR请求支付地址:{}", response);
			PayParamBackDtoDR payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoDR.class);
			// Any code other than 1 means no address. A null or unparsable response throws, and
			// the catch below turns that into the same empty string.
			if (1 != payCallBackDto.getCode()) {
				return "";
			}
			Map<String, String> dmap = payCallBackDto.getData();
			// The address is read from the rechargeUrl entry of the response data. A missing or
			// blank entry counts as failure.
			Object payUrl = dmap.get("rechargeUrl");
			if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
				return "";
			}
			return payUrl.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String payCallBack(PayCallBackDtoDR payCallBackDto) {
		apiLog.info("DR支付回调：{}", payCallBackDto);
		try {
			// Notices with a status other than "1" are acknowledged with "OK" and change nothing.
			if(!"1".equals(payCallBackDto.getStatus())) {
				return "OK";
			}
			// The SADR prefix is the only thing that separates safe-box deposits from normal ones.
			// Those go to safeRecharge, which runs the same checks on the safe-box tables.
			if (payCallBackDto.getOrderId().startsWith("SADR")) {
				return safeRecharge(payCallBackDto);
			}
			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderId());
			if (payOrder == null) {
				apiLog.info("DR无法找到支付订单");
				return "OK";
			}
			// An existing balance change for this order means it was already credited. The change
			// type depends on the order: type 1 looks for change type 1, any other order type
			// looks for 11.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType()==1?1:11, payOrder.getOrderNo(),payOrder.getPlayerId());
			if(byOrderId != null) {
				return "OK";
			}
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// The order must have been placed through a payment channel of type 69, or the notice
			// is logged as mismatched and ignored.
			if(paymentManagement.getPayType().intValue() != 69){
				apiLog.info("DR订单支付与回调不匹配{}", payOrder);
				return "success";
			}

			// The signature fields mirror the notice itself; sign and extInfo are excluded. The
			// hash is compared ignoring case.
			Map<String, Object> data = new HashMap<>();
			data.put("amount", payCallBackDto.getAmount());
			data.put("commission", payCallBackDto.getCommission());
			data.put("orderAmount", payCallBackDto.getOrderAmount());
			data.put("orderId", payCallBackDto.getOrderId());
			data.put("param", payCallBackDto.getParam());
			data.put("status", payCallBackDto.getStatus());
			String s1 = SignUtil.sortData(data);
			s1 = s1 + "&secret=" + paymentManagement.getPaymentKey();
			String s = PasswordUtil.genMd5(s1).toUpperCase();
			if (!s.equalsIgnoreCase(payCallBackDto.getSign())) {
				apiLog.info("DR支付回调:签名失败", payCallBackDto);
				return "success";
			}
			// extInfo is checked against the channel's whiteIp text. A blank whiteIp or the
			// literal string "null" turns this check off.
			if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())
					&& !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
				return "OK";
			}
			String key = "player_pay_callback:" + payCallBackDto.getOrderId();
			// A TTL of -1 or more means the key already exists, so another notice for this order
			// is in flight. A key with no expiry (-1) is given 3 seconds so it cannot block the
			// order forever.
			long o = redisUtil.getExpire(key);
			if (o >= -1L) {
				if (o == -1L) {
					redisUtil.expire(key, 3);
				}
				return "OK";
			}
			// incr returns 1 only to the first caller. A concurrent duplicate that slipped past
			// the TTL check sees 2 or more and stops here; the 5-second expiry then frees the key.
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1) {
				return "OK";
			}
			//充值成功
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
				return "OK";
			}
			// The decimal amount the gateway reports is scaled by PLAYER_MONEY_UNIT and truncated
			// to a long to become moneyReal. A non-numeric amount throws and ends in the catch
			// with "OK".
			Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()),
					BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
			BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId())
							.status(2).moneyReal(mul.longValue()).build();
			boolean editRes = loggerRechargeService.edit(edit);
			// The edit result is passed along, and PlayerPayServiceImplXD.onIndSuccess carries out
			// the rest of the success handling with the services given.
			PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit,
					editRes, systemConfigService, loggerRechargeService,
					webSocketManager, apiLog);
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "OK";
	}
	/**
	 * Handles SADR orders from payCallBack with the same order of checks, against safe-box records
	 * and change type 1. It ends by recording the reported amount rather than crediting directly.
	 */
	private String safeRecharge(PayCallBackDtoDR payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
		BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderId());
		if (payOrder == null) {
			apiLog.info("DR无法找到支付订单");
			return "OK";
		}
		BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(),payOrder.getPlayerId());
		if(byOrderId != null) {
			return "OK";
		}
		BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
		if(paymentManagement.getPayType().intValue() != 69){
			apiLog.info("DR订单支付与回调不匹配{}", payOrder);
			return "success";
		}
		Map<String, Object> data = new HashMap<>();
		data.put("amount", payCallBackDto.getAmount());
		data.put("commission", payCallBackDto.getCommission());
		data.put("orderAmount", payCallBackDto.getOrderAmount());
		data.put("orderId", payCallBackDto.getOrderId());
		data.put("param", payCallBackDto.getParam());
		data.put("status", payCallBackDto.getStatus());
		String s1 = SignUtil.sortData(data);
		s1 = s1 + "&secret=" + paymentManagement.getPaymentKey();
		// Unlike the normal deposit path, the hash is not uppercased here. The case-insensitive
		// comparison below accepts either case.
		String s = PasswordUtil.genMd5(s1);
		if (!s.equalsIgnoreCase(payCallBackDto.getSign())) {
			apiLog.info("DR支付回调:签名失败", payCallBackDto);
			return "success";
		}
		if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())
				&& !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
			return "OK";
		}
		String key = "player_pay_callback:" + payCallBackDto.getOrderId();
		long o = redisUtil.getExpire(key);
		if (o >= -1L) {
			if (o == -1L) {
				redisUtil.expire(key, 3);
			}
			return "OK";
		}
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5);
		if (incr > 1) {
			return "OK";
		}
		//充值成功
		if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
			return "OK";
		}
		// The gateway's amount string is stored as moneyParam, and editRe is left to complete the
		// safe-box recharge.
		payOrder.setMoneyParam(payCallBackDto.getAmount());
		loggerSafeRechargeService.editRe(payOrder);
		return "OK";
	}
	/**
	 * Sends a payout request for a withdrawal and reports the outcome through behalfMap. The key
	 * "res" always gets the raw response or error text, and "timeout" is set to 1 when the call
	 * timed out.
	 */
	@Override
	public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf,
										BallLoggerWithdrawal withdrawal,
									   BallBankCard bankCard,
									   Map<String, Object> behalfMap) {
		String url = ballPayBehalf.getServerUrl();
		String failMessage = null;
		try {
			// usdtMoney is kept in the smallest money unit. Dividing by PLAYER_MONEY_UNIT gives
			// the decimal amount the gateway expects.
			Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
			Map<String, Object> payMap = new HashMap<>();
			payMap.put("amount",  String.valueOf(div));
			payMap.put("appKey", ballPayBehalf.getMerchantNo());
			payMap.put("callbackUrl", ballPayBehalf.getLocalCallback());
			payMap.put("nonce", UUIDUtil.getUUID().substring(0, 14));
			payMap.put("orderId", withdrawal.getOrderNo());
			// The bank card supplies the IFSC (from backEncoding), the holder name and the account
			// number.
			payMap.put("ifsc", bankCard.getBackEncoding());
			payMap.put("personName", bankCard.getCardName());
			payMap.put("account", bankCard.getCardNumber());
			String signStr = SignUtil.sortData(payMap) +  "&secret=" + ballPayBehalf.getPaymentKey();

			String s = PasswordUtil.genMd5(signStr).toUpperCase();
			payMap.put("sign", s);
			apiLog.info("DR请求代付数据：{},签名:{}", payMap,s);
			String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
			apiLog.info("DR请求代付:{}:{}", response, withdrawal.getOrderNo());
			behalfMap.put("res", response);
			PayParamBackDtoDR payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoDR.class);
			// On a non-1 code only remarkFail is written, with the gateway message. The caller
			// gets the whole response object as text.
			if (1 != payCallBackDto.getCode()) {
				loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
						.remarkFail(String.valueOf(payCallBackDto.getMsg()))
						.build());
				return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
			}
			// On acceptance the withdrawal moves to status 5 and stores the channel id and send
			// time. behalfCallBack later uses that channel id to find the signing key.
			loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
					.status(5)
					.usdtMoney(withdrawal.getUsdtMoney())
					.usdtRate(withdrawal.getUsdtRate())
					.remarkFail("")
					.behalfId(ballPayBehalf.getId())
					.behalfTime(System.currentTimeMillis())
					.build());
			return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
		} catch (ResourceAccessException ex) {
			behalfMap.put("timeout",1);
			behalfMap.put("res", ex.getMessage());
			failMessage = ex.getMessage();
		}catch (SocketTimeoutException ex) {
			behalfMap.put("timeout",1);
			behalfMap.put("res", ex.getMessage());
			failMessage = ex.getMessage();
		}catch (Exception e) {
			e.printStackTrace();
			behalfMap.put("res",e.getMessage());
			failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			// Stored failure text is capped at 250 characters, so a 300-character message keeps
			// its first 250.
			failMessage = failMessage.length() > 250 ? failMessage.substring(0,250) : failMessage;
			loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
					.remarkFail(failMessage)
					.build());
		}
		// Only reached from a catch block. failMessage carries the exception text, or null for a
		// timeout without a message.
		return BaseResponse.failedWithMsg("error["+failMessage+"]");
	}

	/**
	 * Settles a payout notice. The checks run in order: known order, status not 8, no existing
	 * balance change of type 12, channel type 69, caller IP, signature and the Redis guard. Only
	 * then is the result written.
	 */
	@Override
	public void behalfCallBack(PayCallBackDtoDR payNotice) {
		apiLog.info("DR代付回调:{}", payNotice);

		BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderId());
		if (withdrawal == null) {
			return ;
		}
		if(withdrawal.getStatus() == 8) {
			return ;
		}
		BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
		if(byOrderId != null) {
			return ;
		}

		BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());

		if(ballPayBehalf.getPayType2().intValue() != 69){
			apiLog.info("DR代付订单支付与回调不匹配{}", withdrawal);
			return ;
		}
		if(ballPayBehalf != null ) {
			if(!StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
				apiLog.info("DR代付,请求IP限制:{}", payNotice.getExtInfo());
				return ;
			}
		}
		// The payout signature adds message and utr to the fields used for deposits.
		Map<String, Object> data = new HashMap<>();
		data.put("amount", payNotice.getAmount());
		data.put("commission", payNotice.getCommission());
		data.put("message", payNotice.getMessage());
		data.put("orderId", payNotice.getOrderId());
		data.put("param", payNotice.getParam());
		data.put("status", payNotice.getStatus());
		data.put("utr", payNotice.getUtr());
		String s1 = SignUtil.sortData(data);
		s1 = s1 + "&secret=" + ballPayBehalf.getPaymentKey();
		String s = PasswordUtil.genMd5(s1);
		if (!s.equalsIgnoreCase(payNotice.getSign())) {
			apiLog.info("DR支付回调:签名失败", payNotice);
			return ;
		}
		
		// Uses the same key prefix and timing as the deposit callbacks. A notice already in
		// progress for this order id is dropped.
		String key = "player_pay_callback:" + payNotice.getOrderId();
		long o = redisUtil.getExpire(key);
		if (o >= -1L) {
			if (o == -1L) {
				redisUtil.expire(key, 3);
			}
			return ;
		}
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5);
		if (incr > 1) {
			return ;
		}
		// Status 4 means the payout was already settled as successful, so a repeat success notice
		// is ignored.
		if (withdrawal.getStatus() == 4) {
			apiLog.info("DR代付回调:重复回调");
			return;
		}
		BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
		edit.setOker("sys");
		edit.setUpdatedAt(System.currentTimeMillis());
		// Status "1" marks the withdrawal 4. Any other status marks it 6, and the gateway order id
		// is stored as behalfNo.
		if("1".equals(payNotice.getStatus())) {
			edit.setStatus(4);
		} else {
			edit.setStatus(6);
		}
		edit.setBehalfNo(payNotice.getOrderId());
		Boolean res = loggerWithdrawalService.edit(edit);
		// The success work in onWithdrawalSuccess runs only when the edit was saved and the new
		// status is 4. A failed payout only changes the status.
		if (res && edit.getStatus() == 4) {
			BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
			BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player, ballPlayerService, ballBalanceChangeService,
					bankCardService, basePlayerService, ballPlayerReportService,
					ballPlayerGroupReportService, systemConfigService.getSystemConfig(),
					loggerCalendarService,ballWithdrawalRiskService);
		}
	}

}
