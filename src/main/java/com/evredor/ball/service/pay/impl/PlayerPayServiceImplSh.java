/*
 * Connects players to one external payment gateway, for deposits and for payouts. requestPayUrl
 * and behalfRequest build a request, sign it with an upper-case MD5 of the sorted fields plus the
 * channel key, and POST it as JSON. payCallBack and behalfCallBack check the gateway's
 * notifications against stored orders, re-check the signature and the IP whitelist, and take a
 * short Redis lock per order number. Only then do they update the order and pass the rest of the
 * work to shared static helpers on other services. All four methods log to the shared API_LOG
 * logger.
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
import com.evredor.ball.bean.dto.api.egy.sh.BehalfParamBackDtoSh;
import com.evredor.ball.bean.dto.api.egy.sh.PayCallBackDtoSh;
import com.evredor.ball.bean.dto.api.egy.sh.PayParamBackDtoSh;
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
import com.evredor.ball.service.pay.IPlayerPayServiceSH;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
public class PlayerPayServiceImplSh implements IPlayerPayServiceSH {
	/**
	 * A named logger rather than a class logger, so every gateway exchange goes to the API_LOG
	 * appender.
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

	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {
		// The deposit endpoint is read from the ustdServer column of the channel row; its callback
		// URL comes from ustdCallback below.
		String url = paymentManagement.getUstdServer();
		try {
			// 创建支付字符串
			Map<String, Object> payMap = new HashMap<>();
			payMap.put("mchtId", paymentManagement.getMerchantNo());// 商户号
			payMap.put("appId", paymentManagement.getPaymentCode());// 应用ID
			payMap.put("countryCode", "ID");// 国家码 印尼ID
			// The timestamp is formatted from the server clock at call time, so a request that is
			// rebuilt gets a new time and a new signature.
			payMap.put("requestTime", TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			payMap.put("notifyUrl", paymentManagement.getUstdCallback());// 回调地址
			payMap.put("signType", "MD5");
			// The order amount goes out exactly as the caller gave it; the callback scales the
			// gateway amount by PLAYER_MONEY_UNIT instead.
			payMap.put("transAmt", payParam.getAmount());// 交易金额，单位为：卢比
			payMap.put("outTradeNo", payParam.getOrderNo());// 商户自定义订单号
			payMap.put("subject", paymentManagement.getGoodsName());// 请求内容描述
			// 签名
			String signStr = SignUtil.sortData(payMap);
			signStr += paymentManagement.getPaymentKey();
			String sign = PasswordUtil.genMd5(signStr).toUpperCase();
			payMap.put("sign", sign);// 签名

			apiLog.info("SH请求支付数据：{},签名:{}", payMap, sign);
			String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
			apiLog.info("SH请求支付地址:{}", response);
			PayParamBackDtoSh payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoSh.class);
			// A null body or a null success flag throws here and falls through to the catch, which
			// also yields "".
			if (!payCallBackDto.getSuccess()) {
				return "";
			}

			// The payment page URL is nested in the result map under "link"; a missing or blank
			// value counts as failure.
			Map<String, Object> data = payCallBackDto.getResult();
			Object link = data.get("link");
			if (link == null || StringUtils.isBlank(link.toString())) {
				return "";
			}
			return link.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers get "" for every failure path, including exceptions, so an empty string is the
		// only error signal.
		return "";
	}

	@Override
	public String payCallBack(PayCallBackDtoSh payCallBackDto) {
		apiLog.info("SH支付回调：{}", payCallBackDto);
		try {
			// Notifications that are not SUCCESS are acknowledged with "OK" and change nothing, so
			// a failed deposit leaves the order as it was.
			if (!"SUCCESS".equals(payCallBackDto.getTransStatus())) {
				return "OK";
			}
			// 支付回调
			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOutTradeNo());
			if (payOrder == null) {
				apiLog.info("SH无法找到支付订单");
				return "OK";
			}
			// An existing balance change for this order means the credit already happened; its
			// type is 1 when the order type is 1, and 11 for any other type.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(
					payOrder.getType() == 1 ? 1 : 11,
					payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) {
				return "OK";
			}

			// 支付渠道
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// Only orders placed through a channel whose payType is 42 are settled here; others
			// get "success" and are left untouched.
			if (paymentManagement.getPayType() != 42) {
				apiLog.info("SH订单支付与回调不匹配{}", payOrder);
				return "success";
			}

			// The fields hashed for verification are exactly these seven; sign and ext are left
			// out, and the hash is rebuilt with the key of the order's own channel.
			Map<String, Object> data = new HashMap<>();
			data.put("event", payCallBackDto.getEvent());
			data.put("outTradeNo", payCallBackDto.getOutTradeNo());
			data.put("transNo", payCallBackDto.getTransNo());
			data.put("transStatus", payCallBackDto.getTransStatus());
			data.put("transAmt", payCallBackDto.getTransAmt());
			data.put("completionTime", payCallBackDto.getCompletionTime());
			data.put("extInfo", payCallBackDto.getExtInfo());
			String signStr = SignUtil.sortData(data);
			signStr += paymentManagement.getPaymentKey();
			String sign = PasswordUtil.genMd5(signStr).toUpperCase();
			// A failed signature still gets an acknowledgement, so the gateway receives a reply
			// without any change to the order.
			if (!signMatches(sign, payCallBackDto.getSign())) {
				apiLog.info("SH支付回调:签名失败", payCallBackDto);
				return "success";
			}
			// ip 限制
			if (StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp())) {
			} else if (paymentManagement.getWhiteIp().contains(payCallBackDto.getExt())) {
			} else
				return "OK";
			// Reached only when the whitelist is blank, the literal "null", or contains ext as a
			// substring. The key is keyed by order number and is shared with behalfCallBack.
			String key = "player_pay_callback:" + payCallBackDto.getOutTradeNo();
			long expire = redisUtil.getExpire(key);
			// A TTL of -1 or more means the key already exists: a live lock rejects the call, and
			// a key with no TTL (-1) is given 3 seconds so it cannot block forever.
			if (expire >= -1) {
				if (expire == -1) {
					redisUtil.expire(key, 3);
				}
				return "OK";
			}
			// Two callers can both see no key; incr lets only the one that gets 1 go on, and the
			// 5-second expiry releases the lock afterwards.
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1L)
				return "OK";

			// Status 2 is set just below on success; orders already in status 2 or 3 are not
			// credited again.
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3)
				return "OK";

			/**
			 * IDR
			 */
			Double mul = BigDecimalUtil.mul(Double.parseDouble(payCallBackDto.getTransAmt()),
					BigDecimalUtil.PLAYER_MONEY_UNIT);
			// The gateway amount is a decimal string scaled by PLAYER_MONEY_UNIT and truncated by
			// longValue, so a fractional remainder after scaling is dropped.
			BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue())
					.build();
			boolean editRes = loggerRechargeService.edit(edit);

			// The shared helper takes the edit result, so crediting and notifying can depend on
			// whether the status write succeeded.
			PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService,
					loggerRechargeService, webSocketManager, apiLog);
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "OK";
	}

	/**
	 * behalfMap is an output the caller owns: it receives the signed request under "req", the raw
	 * reply or error under "res", and "timeout" = 1 on network timeouts.
	 */
	@Override
	public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard,
			Map<String, Object> behalfMap) {
		String url = ballPayBehalf.getServerUrl();
		String failMessage = null;
		try {
			// The stored usdtMoney is converted back to whole gateway units; for example, a
			// quotient of 1500.9 is sent as "1500".
			Double divd = BigDecimalUtil.div(withdrawal.getUsdtMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT);
			String div = String.valueOf(divd.longValue());

			// 创建支付字符串
			Map<String, Object> payMap = new HashMap<>();
			payMap.put("mchtId", ballPayBehalf.getMerchantNo());
			payMap.put("appId", ballPayBehalf.getDocumentNo());
			payMap.put("countryCode", "ID");// 国家码 印尼ID
			payMap.put("requestTime", TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			payMap.put("notifyUrl", ballPayBehalf.getLocalCallback());// 回调地址
			payMap.put("signType", "MD5");
			payMap.put("transAmt", div);// 本平台下发金额
			payMap.put("outTradeNo", withdrawal.getOrderNo());
			payMap.put("subject", withdrawal.getOrderNo());
			payMap.put("accountName", bankCard.getCardName());// 银行账户的姓名
			payMap.put("accountNo", bankCard.getCardNumber());// 银行账号
			// An areaType of -1 marks an e-wallet, whose name is kept in city. Only four wallets
			// are accepted, and a null city throws inside the switch and lands in the generic
			// catch.
			if (bankCard.getAreaType() != null && bankCard.getAreaType().intValue() == -1) {
				switch (bankCard.getCity()) {
				case "OVO":
					payMap.put("bankCode", "OVO");
					break;
				case "DANA":
					payMap.put("bankCode", "DANA");
					break;
				case "GOPAY":
					payMap.put("bankCode", "GOPAY");
					break;
				case "SHOPEEPAY":
					payMap.put("bankCode", "SHOPEEPAY");
					break;
				default:
					return BaseResponse.failedWithMsg(bankCard.getCity() + " Wallet can't be behalf");
				}
			} else {
				// Bank cards are mapped to a gateway bank code through the payout channel's area,
				// using the first bank whose name matches.
				Long areaId = ballPayBehalf.getAreaId();
				List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
				if (banks == null || banks.isEmpty()) {
					return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
				}
				BallBank bank = banks.get(0);
				payMap.put("bankCode", bank.getBankCode());
			}
			// Signed the same way as deposits, but with the payout channel's paymentKey.
			String signStr = SignUtil.sortData(payMap);
			signStr += ballPayBehalf.getPaymentKey();

			String sign = PasswordUtil.genMd5(signStr).toUpperCase();
			payMap.put("sign", sign);

			apiLog.info("SH请求代付数据：{},签名:{}", payMap, sign);
			behalfMap.put("req", payMap);
			// The request is recorded in behalfMap before sending, so the caller has it even when
			// the POST throws.
			String response = HttpUtil.doPost(url, null, JsonUtil.toJson(payMap));
			behalfMap.put("res", response);
			apiLog.info("SH请求代付:{}:{}", response, withdrawal.getOrderNo());
			BehalfParamBackDtoSh payCallBackDto = JsonUtil.fromJson(response, BehalfParamBackDtoSh.class);
			// 代付
			if (payCallBackDto.getSuccess()) {
				// On acceptance the withdrawal moves to status 5, clears remarkFail and records
				// which payout channel and time were used; the final status comes from
				// behalfCallBack.
				loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId())
						.status(5).usdtMoney(withdrawal.getUsdtMoney())
						.usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId())
						.behalfTime(System.currentTimeMillis()).build());

				return BaseResponse.successWithData(MapUtil.newMap("sucmsg", "e64"));
			} else {
				// On rejection only remarkFail is written and the status is kept; a null result
				// here throws into the generic catch.
				loggerWithdrawalService
						.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(payCallBackDto.getResult().toString()).build());
				return BaseResponse.failedWithMsg(String.valueOf(payCallBackDto));
			}
		} catch (ResourceAccessException ex) {
			// Timeouts leave the withdrawal row unchanged, since the gateway may still have
			// accepted the payout; only the "timeout" flag tells the caller.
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
			// Trimmed to 250 characters before it is stored in remarkFail.
			failMessage = failMessage != null && failMessage.length() > 250 ? failMessage.substring(0, 250) :failMessage;
			loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
		}
		return BaseResponse.failedWithMsg("error[" + failMessage + "]");
	}

	@Override
	public void behalfCallBack(PayCallBackDtoSh payNotice) {
		apiLog.info("SH代付回调:{}", payNotice);
		// Unknown order numbers, status 8, or an existing type-12 balance change end the call
		// silently, with no reply value.
		BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOutTradeNo());
		if (withdrawal == null) {
			return;
		}
		if (withdrawal.getStatus().intValue() == 8) {
			return;
		}
		BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12,
				withdrawal.getOrderNo(), withdrawal.getPlayerId());
		if (byOrderId != null) {
			return;
		}

		BallPayBehalf ballPayBehalf = payBehalfService.findById(withdrawal.getBehalfId());
		// The behalf record is looked up by the id saved when the payout was submitted, and must
		// be a payType2 42 channel.
		if (ballPayBehalf.getPayType2() != 42) {
			apiLog.info("SH代付订单支付与回调不匹配{}", withdrawal);
			return;
		}

		// ip 限制
		if (ballPayBehalf != null && !StringUtils.isBlank(ballPayBehalf.getWhiteIp())
				&& !"null".equals(ballPayBehalf.getWhiteIp())) {
			// ext must appear as a substring of the whitelist text.
			if (ballPayBehalf.getWhiteIp().contains(payNotice.getExt())) {
			} else {
				apiLog.info("SH代付,请求IP限制:{}", payNotice.getExt());
				return;
			}
		}

		// The verification hash is built from the same seven fields as payCallBack, hashed with
		// the payout channel's key.
		Map<String, Object> data = new HashMap<>();
		data.put("event", payNotice.getEvent());
		data.put("outTradeNo", payNotice.getOutTradeNo());
		data.put("transNo", payNotice.getTransNo());
		data.put("transStatus", payNotice.getTransStatus());
		data.put("transAmt", payNotice.getTransAmt());
		data.put("completionTime", payNotice.getCompletionTime());
		data.put("extInfo", payNotice.getExtInfo());
		String signStr = SignUtil.sortData(data);
		signStr += ballPayBehalf.getPaymentKey();
		String sign = PasswordUtil.genMd5(signStr).toUpperCase();
		if (!signMatches(sign, payNotice.getSign())) {
			apiLog.info("SH支付回调:签名失败", payNotice);
			return;
		}

		// 防止重复回调
		String key = "player_pay_callback:" + payNotice.getOutTradeNo();
		// This lock shares its key prefix with deposit callbacks, so a deposit and a withdrawal
		// with the same order number would block each other for a few seconds.
		long expire = redisUtil.getExpire(key);
		if (expire >= -1) {
			if (expire == -1) {
				redisUtil.expire(key, 3);
			}
			return;
		}
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5);
		if (incr > 1L)
			return;

		// Status 4 is the success state set below, so a late duplicate after success is ignored.
		if (withdrawal.getStatus().intValue() == 4) {
			apiLog.info("SH代付回调:重复回调");
			return;
		}
		BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
		edit.setOker("sys");
		edit.setUpdatedAt(System.currentTimeMillis());

		// Any transStatus other than SUCCESS marks the withdrawal as 6, and the gateway trade
		// number is stored either way.
		if ("SUCCESS".equals(payNotice.getTransStatus())) {// 成功
			edit.setStatus(4);
		} else {
			edit.setStatus(6);
		}
		edit.setBehalfNo(payNotice.getTransNo());
		Boolean res = loggerWithdrawalService.edit(edit);
		// Only a successful write that reached status 4 settles the player's balance, reports and
		// risk data through the shared helper.
		if (res && edit.getStatus() == 4) {
			BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
			BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService,
					bankCardService, basePlayerService, ballPlayerReportService, ballPlayerGroupReportService,
					systemConfigService.getSystemConfig(), loggerCalendarService, ballWithdrawalRiskService);
		}
	}

	/**
	 * Compares the recomputed signature with the received one; a missing value on either side is
	 * treated as a mismatch.
	 */
	private static boolean signMatches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// MessageDigest.isEqual compares the UTF-8 bytes in full, so a difference in case or
		// length fails the match.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				actual.getBytes(StandardCharsets.UTF_8));
	}

}
