/*
 * Creates deposit orders with an external payment gateway and settles them when the gateway's
 * callback arrives. getPayUrlSafe builds a safe-recharge log entry and obtains a pay URL through
 * requestPayUrl, which posts an MD5-signed form and reads payUrl from the JSON reply. payCallBack
 * checks the status, signature and IP whitelist, and uses a Redis key to deduplicate repeats. It
 * then sends orders prefixed "SATG" to safeRecharge, and otherwise marks the ordinary recharge
 * paid and hands off to PlayerPayServiceImplXD.onIndSuccess. Both callback paths share the same
 * Redis key namespace and always answer "success".
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.gr.GrPayCallback;
import com.evredor.ball.bean.dto.api.ind.gr.GrPayResponse;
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
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.pay.IPlayerPayServiceGR;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.pay.WowiSignUtil;
import com.evredor.ball.ws.WebSocketManager;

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

@Service
public class PlayerPayServiceImplGR implements IPlayerPayServiceGR {

	@Autowired
	private static IApiService apiService;

	@Autowired
	private static BallAdminService adminService;


	/**
	 * Writes to the named "API_LOG" logger rather than a per-class logger, so gateway requests and
	 * callbacks share one log stream.
	 */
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



	/**
	 * Returns the pay URL under the key "UrlAddress", but only after the order log has been
	 * inserted; a blank URL or a failed insert yields code 103 with the "rechargeUrlError"
	 * message.
	 */
	@Override
	public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
		// When the API switch is set, WowiSignUtil.testRecharge gets the first chance to answer; a
		// non-null response skips the gateway request entirely.
		if(someConfig.getApiSwitch() != null){
			BaseResponse map = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
			if (map != null){
				return  map;
			}
		}
		// The amount is truncated to an integer before it is sent, so a money value of 150.75 is
		// requested as "150".
		String payUrl = requestPayUrl(payType, PayParamDtoFast.builder().orderNo(orderId).amount(String.valueOf(money.intValue())).username(currentUser.getUserId().toString()).build());
		if (StringUtils.isBlank(payUrl)){
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
		}
		Map map = new HashMap<>();
		map.put("UrlAddress",payUrl);
		build.setPayUrl(map);
		// The record is inserted only after the URL is attached, and a null id afterwards is
		// treated as a failed insert.
		loggerSafeRechargeService.insert(build);
		if (build.getId() != null) {
			return BaseResponse.successWithData(map);
		}
		return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
	}




	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam) {
		// The gateway endpoint, merchant number, channel code, callback URL and both keys all come
		// from the BallPaymentManagement row, so each payment configuration targets its own
		// merchant account.
		String url = paymentManagement.getUstdServer();
		try {
			MultiValueMap<String, Object> payMap = new LinkedMultiValueMap<>();
			payMap.add("merId", paymentManagement.getMerchantNo());
			payMap.add("orderId", payParam.getOrderNo());
			payMap.add("orderAmt", payParam.getAmount());
			payMap.add("channel", paymentManagement.getPaymentCode());
			payMap.add("notifyUrl", paymentManagement.getUstdCallback());
			// The signature is the MD5 of merchantNo + paymentKey + orderNo + amount + publicKey
			// concatenated with no separators; payCallBack rebuilds the same string from the
			// callback fields to verify it.
			String signStr = paymentManagement.getMerchantNo() + paymentManagement.getPaymentKey() + payParam.getOrderNo() + payParam.getAmount() + paymentManagement.getPublicKey();
			payMap.add("sign", PasswordUtil.genMd5(signStr));
			apiLog.info("GRPAY请求支付数据：{}", payMap);
			String response = restHttpsUtil.doPost(url, payMap, MediaType.APPLICATION_FORM_URLENCODED);
			apiLog.info("GRPAY请求支付地址:{}", response);
			GrPayResponse payCallBackDto = JsonUtil.fromJson(response, GrPayResponse.class);
			// Any code other than 200, a blank payUrl, or any exception including JSON parse
			// failure all collapse to an empty string, which getPayUrlSafe reports as
			// rechargeUrlError.
			if (payCallBackDto.getCode() != 200) {
				return "";
			}

			Map<String, String> data = payCallBackDto.getData();
			if (StringUtils.isBlank(data.get("payUrl"))) {
				return "";
			}
			return data.get("payUrl");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Every path returns "success", including rejected and failed ones, so the gateway's retries
	 * never depend on whether settlement happened here.
	 */
	@Override
	public String payCallBack(GrPayCallback payNotice) {
		apiLog.info("GRPAY支付回调：{}", payNotice);
		try {
			// A status other than 1 is acknowledged without touching the order.
			if (payNotice.getStatus() != 1) {
				return "success";
			}
			// Order numbers beginning with "SATG" belong to the safe-recharge table, not the
			// ordinary recharge log.
			if (payNotice.getOrderId().startsWith("SATG")) {
				return safeRecharge(payNotice);
			}
			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getOrderId());
			if (payOrder == null) {
				apiLog.info("GRPAY无法找到支付订单");
				return "success";
			}
			// A balance change already recorded for this order means it was settled before. The
			// change type is 1 when the order type is 1 and 11 for any other type.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11, payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) {
				return "success";
			}
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// Only payment configurations with payType 24 belong to this gateway; an order created
			// under another configuration is ignored here.
			if (paymentManagement.getPayType() != 24) {
				apiLog.info("GRPAY订单支付与回调不匹配{}", payOrder);
				return "success";
			}
			String signStr = paymentManagement.getMerchantNo() + paymentManagement.getPaymentKey() + payNotice.getOrderId() + payNotice.getOrderAmt() + paymentManagement.getPublicKey();
			String s = PasswordUtil.genMd5(signStr);
			if (!s.equals(payNotice.getSign())) {
				apiLog.info("GRPAY支付回调:签名失败", payNotice);
				return "success";
			}
			// The whitelist is enforced only when it is non-blank and not the literal text "null",
			// and it matches by substring containment of the callback's ext value.
			if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp()) && !paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
				return "success";
			}
			String key = "player_pay_callback:" + payNotice.getOrderId();
			// An expiry of -1 or more is treated as the key already existing, meaning another
			// callback for this order is or was in flight. A key with no expiry (-1) is given 3
			// seconds so it cannot block the order forever.
			long o = redisUtil.getExpire(key);
			if (o >= -1) {
				if (o == -1) {
					redisUtil.expire(key, 3);
				}
				return "success";
			}
			// The increment is the actual claim: if two callbacks pass the expiry check together,
			// only the one that sees 1 proceeds. The 5-second expiry later releases the key.
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1) {
				return "success";
			}
			// Status 2 is the paid state this method writes, and 3 is likewise skipped, so a
			// settled order is not credited twice.
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) {
				return "success";
			}

			// The reported amount is scaled by PLAYER_MONEY_UNIT and truncated with longValue to
			// get moneyReal in internal money units.
			Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getOrderAmt()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
			BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
			boolean editRes = loggerRechargeService.edit(edit);
			// Crediting the player and any further notification are left to onIndSuccess, which
			// receives both the edit and whether it succeeded.
			PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * Mirrors payCallBack's checks against the safe-recharge tables, using change type 1 for the
	 * duplicate lookup.
	 */
	private String safeRecharge(GrPayCallback payNotice) {
		try {
			BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getOrderId());
			if(payOrder == null){
				apiLog.info("GRPAY无法找到支付订单");
				return "success";
			}
			BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1,payOrder.getOrderNo(),payOrder.getPlayerId());
			if (byOrderId != null){
				return "success";
			}
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			if (paymentManagement.getPayType()!=24){
				apiLog.info("GRPAY订单支付与回调不匹配{}",payOrder);
				return "success";
			}
			String signStr = paymentManagement.getMerchantNo() + paymentManagement.getPaymentKey() + payNotice.getOrderId() + payNotice.getOrderAmt() + paymentManagement.getPublicKey();
			String s = PasswordUtil.genMd5(signStr);
			if (!s.equals(payNotice.getSign())) {
				apiLog.info("GRPAY支付回调:签名失败", payNotice);
				return "success";
			}
			if(!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
				if(!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
					return "success";
				}
			}
			// Uses the same key prefix as payCallBack, so both paths share one deduplication
			// window per order number.
			String key = "player_pay_callback:"+payNotice.getOrderId();
			long o = redisUtil.getExpire(key);
			if (o >= -1) {
				if (o == -1) {
					redisUtil.expire(key,3);
				}
				return "success";
			}
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key,5);
			if(incr > 1){
				return "success";
			}
			if(payOrder.getStatus()==2||payOrder.getStatus()==3){
				return "success";
			}
			// The settled amount is passed as the callback's raw orderAmt string, and editRe is
			// left to apply it; no scaling happens here, unlike the ordinary path.
			payOrder.setMoneyParam(payNotice.getOrderAmt());
			loggerSafeRechargeService.editRe(payOrder);
		}catch (Exception e){
			e.printStackTrace();
		}
		return "success";
	}
}
