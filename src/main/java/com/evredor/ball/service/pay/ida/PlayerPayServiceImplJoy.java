/*
 * Connects player wallets to an external payment gateway in both directions. It requests hosted
 * payment links for ordinary and safe-box deposits, sends payout requests for withdrawals, and
 * processes the gateway's asynchronous notices for each. Outgoing requests are signed by ordering
 * the parameters with SignUtil.sortData, signing that string with the stored RSA private key under
 * SHA512withRSA, and sending the Base64 signature in the X-SIGN header. Incoming notices are
 * matched to a stored order and checked against the channel's pay type, an RSA public-key
 * signature and an optional IP list. They are then deduplicated through a short-lived Redis key
 * before any status changes. Deposit notices whose order number starts with SAJOY take the
 * safe-box path.
 */
package com.evredor.ball.service.pay.ida;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.codec.Base64Encoder;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.Sign;
import cn.hutool.crypto.asymmetric.SignAlgorithm;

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
import com.evredor.ball.bean.dto.api.egy.tda.PayParamBackDtoTda;
import com.evredor.ball.bean.dto.api.ind.joy.PayCallBackDtoJoy;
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
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplJoy implements IPlayerPayServiceJoy {
	/**
	 * Writes to the shared logger named API_LOG, so every gateway request, response and notice
	 * from this class lands in that one log.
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
	IBallLoggerSafeRechargeService loggerSafeRechargeService;
	@Resource
	IBallSafeChangeService safeChangeService;
	@Resource
	private SomeConfig someConfig;
	@Resource
	IBallLoggerCalendarService loggerCalendarService;

	@Resource
	private IBallWithdrawalRiskService ballWithdrawalRiskService;
	@Autowired
	RestHttpsUtil restHttpsUtil;

	@Override
	public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId,
								  BallPaymentManagement payType) {
		// The record is built first and only given its link afterwards; it is handed to
		// rechargeEditSuperName only once a non-blank link has come back.
		BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
		// The amount is truncated to whole units before sending: a money of 150.75 is sent as
		// "150", which requestPayUrl then reformats through BigDecimalUtil.format2.
		String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
				.orderNo(orderId)
				.amount(String.valueOf(money.intValue()))
				.build());
		// A blank link stands for every failure inside requestPayUrl: a code other than "0000", a
		// missing or blank linkUrl, or any exception.
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
		}
		// The link is stored under UrlAddress both on the record and in the response body returned
		// to the client.
		Map map = new HashMap();
		map.put("UrlAddress", payUrl);
		build.setPayUrl(map);
		playerService.rechargeEditSuperName(currentUser, build);
		return BaseResponse.successWithData(map);
	}

	@Override
	public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId,
									  BallPaymentManagement payType) {
		BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
		// When apiSwitch is set, testRecharge may answer the request itself; a null result falls
		// through to the real gateway call.
		if (someConfig.getApiSwitch()!=null){
			BaseResponse map = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
			if (map!=null){
				return map;
			}
		}
		String payUrl = requestPayUrl(payType, PayParamDtoTnz.builder()
				.orderNo(orderId)
				.amount(String.valueOf(money.intValue()))
				.build());
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
		}
		Map map = new HashMap();
		map.put("UrlAddress", payUrl);
		build.setPayUrl(map);
		// Success depends on insert filling in the generated id; a record without an id is
		// reported with the same error as a missing link.
		loggerSafeRechargeService.insert(build);
		if (build.getId()!=null) {
			return BaseResponse.successWithData(map);
		}
		return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
	}




	/**
	 * 请求支付地址
	 */
	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
		// The deposit endpoint comes from the channel's ustdServer field; surl and furl both use
		// the same return URL, and the gateway is told to call back to ustdCallback.
		String url = paymentManagement.getUstdServer();
		try {
			Map<String, Object> payMap = new HashMap<>();
			payMap.put("orderNo", payParam.getOrderNo());
			payMap.put("amount", BigDecimalUtil.format2(Double.valueOf(payParam.getAmount())));
			payMap.put("firstname", "Demo");
			payMap.put("mobile", "910000000000");
			payMap.put("email", "demo@mail.example");
			payMap.put("surl", paymentManagement.getReturnUrl());
			payMap.put("furl", paymentManagement.getReturnUrl());
			payMap.put("remark", paymentManagement.getGoodsName());
			payMap.put("callbackUrl", paymentManagement.getUstdCallback());
			// sortData produces the canonical string that gets signed, while the same map is later
			// sent as JSON, so a key added to payMap after this line would be sent but not covered
			// by the signature.
			String s = SignUtil.sortData(payMap);
			//私钥签名 SHA512withRSA
			Sign sign = SecureUtil.sign(SignAlgorithm.SHA512withRSA, paymentManagement.getPrivateKey(), null);
			byte[] bytes = sign.sign(s.getBytes());
			String signStr = Base64Encoder.encode(bytes);
			apiLog.info("JOY请求支付数据：{},签名串:{}", payMap, s);
			Map<String,String>header=new HashMap<>();
			header.put("X-SERVICE-CODE",paymentManagement.getMerchantNo());
			header.put("X-SIGN",signStr);
			// The body is the JSON of the very map that was signed; the headers carry the merchant
			// number and the signature.
			String response = HttpUtil.doPost(url,header,JsonUtil.toJson(payMap));
			apiLog.info("JOY请求支付地址:{}", response);
			// The reply is parsed as PayParamBackDtoTda, and only code "0000" counts as an
			// accepted order.
			PayParamBackDtoTda payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTda.class);
			if (!"0000".equals(payCallBackDto.getCode())) {
				//下单失败
				return "";
			}
			Map<String,String> dmap =payCallBackDto.getData();
			// The link is read from linkUrl inside the reply's data map; a missing or blank value
			// yields an empty string.
			Object payUrl = dmap.get("linkUrl");
			if (payUrl == null || StringUtils.isBlank(payUrl.toString())) {
				return "";
			}
			return payUrl.toString();
		} catch (Exception e) {
			// Any failure, from key parsing to network errors, is swallowed, and callers see it
			// only as an empty link.
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Handles a deposit notice. Only status "1" is acted on. Any other status, an unknown order or
	 * a processing failure is still answered with a reply string, because all exceptions are
	 * swallowed.
	 */
	@Override
	public String payCallBack(PayCallBackDtoJoy payCallBackDto) {
		apiLog.info("JOY支付回调：{}", payCallBackDto);
		try {
			if (!"1".equals(payCallBackDto.getStatus())) {
				return "OK";
			}
			// Safe-box orders are recognised only by the SAJOY prefix and go to safeRecharge,
			// which repeats the same checks against the safe-recharge tables.
			if (payCallBackDto.getOrderNo().startsWith("SAJOY")){
				return safeRecharge(payCallBackDto);
			}
			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
			if (payOrder == null) {
				apiLog.info("joy无法找到支付订单");
				return "OK";
			}
			// An existing balance change for this order means it was already credited. The change
			// type looked up is 1 when the order type is 1, and 11 otherwise.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) {
				return "OK";
			}
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// The order's channel must be pay type 76, so a notice cannot settle an order placed
			// through another channel's configuration.
			if (paymentManagement.getPayType() != 76) {
				apiLog.info("joy订单支付与回调不匹配{}", payOrder);
				return "success";
			}
			//公钥验签+白名单校验
			Map<String,Object> data=new HashMap<>();
			// The signed string covers exactly these seven notice fields after sortData ordering;
			// any other field in the notice is not verified.
			data.put("platformOrderNo",payCallBackDto.getPlatformOrderNo());
			data.put("orderNo",payCallBackDto.getOrderNo());
			data.put("status",payCallBackDto.getStatus());
			data.put("amount",payCallBackDto.getAmount());
			data.put("fee",payCallBackDto.getFee());
			data.put("linkUrl",payCallBackDto.getLinkUrl());
			data.put("utrNo",payCallBackDto.getUtrNo());
			String s1 = SignUtil.sortData(data);
			Sign verifySign = SecureUtil.sign(SignAlgorithm.SHA512withRSA, null, paymentManagement.getPublicKey());
			// The sign field is Base64 text; it is decoded to raw bytes and verified with
			// SHA512withRSA against the channel's stored public key.
			byte[] signByte= Base64.decode(payCallBackDto.getSign());
			boolean verify = verifySign.verify(s1.getBytes(),signByte);
			if (!verify) {
				apiLog.info("joy支付回调:签名失败", payCallBackDto);
				return "success";
			}
			// The IP check is skipped when whiteIp is blank or the literal text "null". Otherwise
			// extInfo must appear as a substring of whiteIp.
			if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
				return "OK";
			}
			// Deposit, safe-box and withdrawal notices all use the same key prefix, so concurrent
			// notices for one order number share one lock.
			String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
			long expireTime = redisUtil.getExpire(key);
			// A TTL of -1 or above means the key already exists, so another notice for this order
			// is in progress or has just finished. A key left without expiry (-1) is given 3
			// seconds so it cannot block the order permanently.
			if (expireTime >= -1) {
				if (expireTime == -1) {
					redisUtil.expire(key, 3L);
				}
				return "OK";
			}
			// incr is atomic, so when two notices pass the TTL check together, only the one that
			// sees 1 goes on. The 5-second expiry lets a later retry through once the key has
			// lapsed.
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5L);
			if (incr > 1) {
				return "OK";
			}
			// Orders already in status 2 or 3 are not changed again.
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
				return "OK";
			}
			// The reported amount string is scaled by PLAYER_MONEY_UNIT and truncated. For
			// example, "500.00" becomes 500 times that unit, and longValue drops any fraction
			// below one internal unit.
			Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
			BallLoggerRecharge edit = BallLoggerRecharge.builder()
					.id(payOrder.getId())
					.status(2)
					.moneyReal(mul.longValue())
					.build();
			boolean editRes = loggerRechargeService.edit(edit);//回调给系统+上分
			// The edit result is passed on rather than checked here, so onIndSuccess receives both
			// the outcome and the scaled amount.
			PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "OK";
	}

	/**
	 * Safe-box counterpart of the deposit path. It runs the same duplicate, pay-type, signature,
	 * IP and Redis checks, but against safe-recharge records and safe changes of type 1.
	 * Exceptions propagate to payCallBack, which swallows them.
	 */
	private String safeRecharge(PayCallBackDtoJoy payCallBackDto) throws ParseException, IOException, ToBalanceNotEnoughException {
		BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payCallBackDto.getOrderNo());
		if (payOrder == null) {
			apiLog.info("joy无法找到支付订单");
			return "OK";
		}
		BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
		if (byOrderId != null) {
			return "OK";
		}
		BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
		if (paymentManagement.getPayType() != 76) {
			apiLog.info("joy订单支付与回调不匹配{}", payOrder);
			return "success";
		}
		//公钥验签+白名单校验
		Map<String,Object> data=new HashMap<>();
		data.put("platformOrderNo",payCallBackDto.getPlatformOrderNo());
		data.put("orderNo",payCallBackDto.getOrderNo());
		data.put("status",payCallBackDto.getStatus());
		data.put("amount",payCallBackDto.getAmount());
		data.put("fee",payCallBackDto.getFee());
		data.put("linkUrl",payCallBackDto.getLinkUrl());
		data.put("utrNo",payCallBackDto.getUtrNo());
		String s1 = SignUtil.sortData(data);
		Sign verifySign = SecureUtil.sign(SignAlgorithm.SHA512withRSA, null, paymentManagement.getPublicKey());
		byte[] signByte= Base64.decode(payCallBackDto.getSign());
		boolean verify = verifySign.verify(s1.getBytes(),signByte);
		if (!verify) {
			apiLog.info("joy支付回调:签名失败", payCallBackDto);
			return "success";
		}
		if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
			return "OK";
		}
		String key = "player_pay_callback:" + payCallBackDto.getOrderNo();
		long expireTime = redisUtil.getExpire(key);
		if (expireTime >= -1) {
			if (expireTime == -1) {
				redisUtil.expire(key, 3L);
			}
			return "OK";
		}
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5L);
		if (incr > 1) {
			return "OK";
		}
		if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
			return "OK";
		}
		// The amount string from the notice is stored as received, without the PLAYER_MONEY_UNIT
		// scaling used on the ordinary deposit path, and the order is then handed to editRe.
		payOrder.setMoneyParam(payCallBackDto.getAmount());
		loggerSafeRechargeService.editRe(payOrder);
		return "OK";
	}

	/**
	 * 请求代付
	 */
	@Override
	public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
		String url = ballPayBehalf.getServerUrl();
		String failMessage = null;
		try {
			// usdtMoney is held in internal units, and dividing by PLAYER_MONEY_UNIT gives the
			// amount that is sent before format2 formatting.
			Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
			Map<String, Object> payMap = new HashMap<>();
			payMap.put("orderNo", withdrawal.getOrderNo());
			payMap.put("amount", BigDecimalUtil.format2(div));
			// The card's backEncoding is sent as the IFSC code, and the card number doubles as the
			// remark.
			payMap.put("ifsc", bankCard.getBackEncoding());
			payMap.put("bankAccount", bankCard.getCardNumber());
			payMap.put("beneficiaryName", bankCard.getCardName());
			payMap.put("beneficiaryMobile", "910000000000");
			payMap.put("beneficiaryEmail", "demo@mail.example");
			payMap.put("paymentType", "0");
			payMap.put("remark", bankCard.getCardNumber());
			payMap.put("callbackUrl", ballPayBehalf.getLocalCallback());
			//私钥签名 SHA512withRSA
			String s = SignUtil.sortData(payMap);
			Sign sign = SecureUtil.sign(SignAlgorithm.SHA512withRSA, ballPayBehalf.getPrivateKey(), null);
			byte[] bytes = sign.sign(s.getBytes());
			String signStr = Base64Encoder.encode(bytes);
			Map<String,String>header=new HashMap<>();
			header.put("X-SERVICE-CODE",ballPayBehalf.getMerchantNo());
			header.put("X-SIGN",signStr);
			apiLog.info("JOY请求代付数据：{},签名:{}", payMap, s);
			String response = HttpUtil.doPost(url,header,JsonUtil.toJson(payMap));
			apiLog.info("JOY请求代付:{}:{}", response, withdrawal.getOrderNo());
			behalfMap.put("res", response);
			PayParamBackDtoTda payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoTda.class);
			if ("0000".equals(payCallBackDto.getCode())) {
				// remarkFail is reset to empty on acceptance, so a message from an earlier failed
				// attempt does not stay on the record.
				loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5)
						.usdtMoney(withdrawal.getUsdtMoney())
						.usdtRate(withdrawal.getUsdtRate())
						.remarkFail("")
						.behalfId(ballPayBehalf.getId())
						.behalfTime(System.currentTimeMillis()).build());
				return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
			}
			loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
					.remarkFail(String.valueOf(payCallBackDto.getMsg()))
					.build());

			return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
		} catch (ResourceAccessException ex) {
			//超时
			behalfMap.put("timeout", 1);
			// Unlike the generic catch below, the timeout branches write nothing to the withdrawal
			// record; the caller learns of them only through the timeout flag.
			behalfMap.put("res", ex.getMessage());
			failMessage = ex.getMessage();
		} catch (SocketTimeoutException ex) {
			//超时
			behalfMap.put("timeout", 1);
			behalfMap.put("res", ex.getMessage());
			failMessage = ex.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			behalfMap.put("res", e.getMessage());
			failMessage = e.getMessage();
			// The message is cut to its first 250 characters before being stored, so a
			// 400-character message is saved as characters 0 to 249; a null message stays null.
			failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
			loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
					.remarkFail(failMessage)
					.build());
		}
		// Every exception path ends here, with the captured message, possibly null, wrapped in
		// error[...].
		return BaseResponse.failedWithMsg("error[" + failMessage + "]");
	}

	/**
	 * Handles a payout notice. Statuses "2" and "3" are ignored outright, "1" marks the withdrawal
	 * as status 4, and "0" marks it as status 6. Unlike the deposit path, the IP check runs before
	 * signature verification, and nothing is reported back to the caller.
	 */
	@Override
	public void behalfCallBack(PayCallBackDtoJoy payNotice) {
		apiLog.info("JOY代付回调:{}", payNotice);
		if ("2".equals(payNotice.getStatus()) || "3".equals(payNotice.getStatus())) {
			return;
		}
		BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderNo());
		if (withdrawal == null) return;
		// Withdrawals in status 8 are left as they are, and an existing type 12 balance change
		// means the payout was already settled.
		if (withdrawal.getStatus() == 8) return;
		BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
		if (byOrderId != null) {
			return;
		}
		BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
		if (ballPayBehalf.getPayType2() != 76) {
			apiLog.info("JOY代付订单支付与回调不匹配{}", withdrawal);
			return;
		}
		if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp()) && !ballPayBehalf.getWhiteIp().contains(payNotice.getExtInfo())) {
			apiLog.info("JOY代付请求IP限制:{}", payNotice.getExtInfo());
			return;
		}
		//公钥验签
		Map<String,Object> data=new HashMap<>();
		// The payout signature covers errorMsg instead of linkUrl, so its field set differs from
		// that of deposit notices.
		data.put("platformOrderNo",payNotice.getPlatformOrderNo());
		data.put("orderNo",payNotice.getOrderNo());
		data.put("status",payNotice.getStatus());
		data.put("amount",payNotice.getAmount());
		data.put("fee",payNotice.getFee());
		data.put("utrNo",payNotice.getUtrNo());
		data.put("errorMsg",payNotice.getErrorMsg());
		String s1 = SignUtil.sortData(data);
		Sign verifySign = SecureUtil.sign(SignAlgorithm.SHA512withRSA, null, ballPayBehalf.getPublicKey());
		byte[] signByte= Base64.decode(payNotice.getSign());
		boolean verify = verifySign.verify(s1.getBytes(),signByte);

		if (!verify) {
			apiLog.info("JOY支付回调:签名失败", payNotice);
			return;
		}
		String key = "player_pay_callback:" + payNotice.getOrderNo();
		long expireTime = redisUtil.getExpire(key);
		if (expireTime >= -1) {
			if (expireTime == -1) {
				redisUtil.expire(key, 3L);
			}
			return;
		}
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5L);
		if (incr > 1) {
			return;
		}

		// Status 4 is checked only after the Redis lock is taken, so a late duplicate notice still
		// holds the key for up to 5 seconds.
		if (withdrawal.getStatus() == 4) {
			apiLog.info("JOY代付回调:重复回调");
			return;
		}
		// The edit starts from the id alone, so only the fields set below are written.
		BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
		edit.setOker("sys");
		edit.setUpdatedAt(System.currentTimeMillis());
		if ("1".equals(payNotice.getStatus())) {
			edit.setStatus(4);
		} else if ("0".equals(payNotice.getStatus())) {
			edit.setStatus(6);
		}
		// The gateway's platformOrderNo is saved as behalfNo whatever the outcome.
		edit.setBehalfNo(payNotice.getPlatformOrderNo());
		Boolean res = loggerWithdrawalService.edit(edit);
		// Balance and report updates through onWithdrawalSuccess run only when the edit succeeded
		// and the notice reported success; a failed payout (status 6) only updates the withdrawal
		// record.
		if (res && edit.getStatus() == 4) {
			BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
			BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService,
					systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService
			);
		}
	}

}
