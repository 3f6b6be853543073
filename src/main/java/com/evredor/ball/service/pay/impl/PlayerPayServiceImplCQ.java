/*
 * Handles one payment channel for players: it asks the channel's server for a payment URL, stores
 * the pending safe-recharge order and processes the channel's asynchronous payment notices.
 * getPayUrlSafe builds the order and calls requestPayUrl, which signs the request with the
 * merchant key from BallPaymentManagement. payCallBack checks a notice by recomputing the same MD5
 * signature, then checks the whitelist and a short Redis lock. It then credits a normal recharge
 * order, or passes order numbers starting with "SAPC" to safeRecharge. Every callback path answers
 * "success", so the channel always gets an acknowledgement, even for ignored notices.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.ind.cq.CqPayCallBack;
import com.evredor.ball.bean.dto.api.ind.cq.CqPayResponse;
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
import com.evredor.ball.service.pay.IPlayerPayServiceCQ;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;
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

@SuppressWarnings("Duplicates")
@Service
public class PlayerPayServiceImplCQ implements IPlayerPayServiceCQ {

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
	public BaseResponse getPayUrlSafe(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		BallLoggerSafeRecharge build = PlayerServiceImpl.getBallLoggerRechargeSafe(currentUser, money, orderId, payType);
		// When the API switch is set, a non-null result from the test helper ends the method
		// before any channel request is made.
		if (someConfig.getApiSwitch()!=null) {
			//测试环境测试账号
			BaseResponse baseResponse = WowiSignUtil.testRecharge(build,loggerSafeRechargeService);
			if (baseResponse!=null) {
				return baseResponse;
			}
		}

		// The amount is sent as a whole number because money.intValue() drops the fraction, so
		// 150.75 is requested as "150". The username set here is not sent by requestPayUrl.
		String payUrl = requestPayUrl(payType, PayParamDtoFast.builder()
				.orderNo(orderId)
				.amount(String.valueOf(money.intValue()))
				.username(currentUser.getUserId().toString())
				.build());

		// requestPayUrl returns an empty string for every failure, so a blank value here covers a
		// rejected status, a missing payUrl and exceptions alike.
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
		}
		Map map = new HashMap();
		map.put("UrlAddress",payUrl);
		build.setPayUrl(map);
		// A null id after insert is treated as the row not being stored, and the URL is then
		// withheld from the player.
		loggerSafeRechargeService.insert(build);
		if (build.getId() != null) {
			return BaseResponse.successWithData(map);
		} else {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","rechargeUrlError"));
		}
	}

	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payRequest) {
		apiLog.info("CQ请求支付订单：{}", payRequest);
		String url = paymentManagement.getUstdServer();
		try {
			String timeStamp = TimeUtil.longToStringYmd(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss");
			MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
			data.add("partnerId",paymentManagement.getMerchantNo());
			data.add("mchOrderNum",payRequest.getOrderNo());
			data.add("amount",payRequest.getAmount());
			data.add("notifyUrl",paymentManagement.getUstdCallback());
			// The signature covers only the four fields added so far, and sign is appended
			// afterwards so it is not part of its own input. The signed text is the sorted field
			// string plus "&key=" and the payment key, MD5-hashed and upper-cased.
			String s = SignUtil.sortData(data.toSingleValueMap());
			apiLog.info("CQ请求签名数据：{}", s);
			s = s+"&key="+paymentManagement.getPaymentKey();
			String sign = PasswordUtil.genMd5(s).toUpperCase();
			data.add("sign",sign);
			apiLog.info("CQ请求支付数据：{}", data);
			String response = restHttpsUtil.doPost(url,data, MediaType.APPLICATION_FORM_URLENCODED);
			apiLog.info("CQ请求支付响应:{}",response);
			CqPayResponse payCallBackDto = JsonUtil.fromJson(response,CqPayResponse.class);
			// Only status "0000" counts as accepted; any other status returns "" without reading
			// data.
			if (!"0000".equals(payCallBackDto.getStatus())) {
				return "";
			}
			Object payUrl = payCallBackDto.getData().get("payUrl");
			if (payUrl==null|| StringUtils.isBlank(payUrl.toString())) {
				return "";
			}
			apiLog.info("CQ请求支付成功:{}",payUrl);
			return payUrl.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String payCallBack(CqPayCallBack payNotice) {
		apiLog.info("CQ支付回调：{}", payNotice);
		try {
			// Notices whose status is not "1" are acknowledged and ignored, so only that status
			// can credit anything.
			if (!"1".equals(payNotice.getStatus())) {
				return "success";
			}

			if (payNotice.getMchOrderNum().startsWith("SAPC")) {
				return safeRecharge(payNotice);
			}

			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payNotice.getMchOrderNum());
			if (payOrder == null) return "success";
			// An existing balance change for this order means it was already credited. The change
			// type looked up is 1 when the order's type is 1, and 11 otherwise.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType()==1?1:11, payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) return "success";

			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// The order's payment record must have payType 14; a notice for an order created under
			// another payType is logged and dropped.
			if (paymentManagement.getPayType() != 14) {
				apiLog.info("CQ订单支付与回调不匹配{}", payOrder);
				return "success";
			}
			if (payOrder == null) {
				apiLog.info("CQ无法找到支付订单");
				return "success";
			}

			// The signature is recomputed over the same four notice fields plus the stored payment
			// key, in the same form requestPayUrl uses. It must equal the channel's sign exactly,
			// including case.
			Map<String, Object> data = new HashMap<>();
			data.put("amount",payNotice.getAmount());
			data.put("partnerId",payNotice.getPartnerId());
			data.put("mchOrderNum",payNotice.getMchOrderNum());
			data.put("status",payNotice.getStatus());

			String s = SignUtil.sortData(data);
			s = s + "&key=" + paymentManagement.getPaymentKey();

			String s1 = PasswordUtil.genMd5(s).toUpperCase();

			if (!s1.equals(payNotice.getSign())) {
				apiLog.info("CQ支付回调:签名失败", payNotice);
				return "success";
			}
			// A whiteIp that is blank or the literal "null" turns this check off. Otherwise the
			// notice's ext value must appear somewhere inside the whiteIp string.
			if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()))) {
				if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
					return "success";
				}
			}
			String key = "player_pay_callback:" + payNotice.getMchOrderNum();
			// The Redis key acts as a short per-order lock. A TTL of -1 or more is treated as the
			// key already existing, and the notice is dropped. A key with no expiry (-1) is first
			// given 3 seconds so it cannot block the order forever.
			long o = redisUtil.getExpire(key);
			if (o >= -1) {
				if (o == -1) redisUtil.expire(key, 3);
				return "success";
			}
			// Of callers that pass the TTL check together, only the one whose increment returns 1
			// goes on. The 5-second expiry then releases the key.
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1) return "success";
			// 已处理的订单不再重复入账
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) return "success";

			// The notified amount string is converted to player money units: amount "12.5" with
			// unit U gives 12.5 × U, and longValue() drops any remaining fraction.
			Double mul = BigDecimalUtil.mul(Double.valueOf(payNotice.getAmount()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
			// The edit carries only the id, status 2 and the converted amount as moneyReal.
			BallLoggerRecharge edit = BallLoggerRecharge.builder()
					.id(payOrder.getId())
					.status(2)
					.moneyReal(mul.longValue())
					.build();

			boolean editRes = loggerRechargeService.edit(edit);

			// All follow-up after the update, including the case where editRes is false, is passed
			// to onIndSuccess along with the same services and logger.
			PlayerPayServiceImplXD.onIndSuccess(payOrder, paymentManagement, mul, edit, editRes, systemConfigService, loggerRechargeService, webSocketManager, apiLog);

			return "success";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * Runs the same checks as payCallBack, but against the safe-recharge ledger. A safe change of
	 * type 1, payType 14, the signature, the whitelist and the Redis lock must all pass before the
	 * order is touched.
	 */
	private String safeRecharge(CqPayCallBack payNotice) {
		try {
			BallLoggerSafeRecharge payOrder = loggerSafeRechargeService.findByOrderNo(payNotice.getMchOrderNum());
			if (payOrder == null) return "success";
			BallSafeChange byOrderId = safeChangeService.findByPlayerOrderId(1, payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) return "success";

			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			if (paymentManagement.getPayType() != 14) {
				apiLog.info("CQ订单支付与回调不匹配{}", payOrder);
				return "success";
			}
			if (payOrder == null) {
				apiLog.info("CQ无法找到支付订单");
				return "success";
			}

			Map<String, Object> data = new HashMap<>();
			data.put("amount",payNotice.getAmount());
			data.put("partnerId",payNotice.getPartnerId());
			data.put("mchOrderNum",payNotice.getMchOrderNum());
			data.put("status",payNotice.getStatus());
			String s = SignUtil.sortData(data);
			s = s + "&key=" + paymentManagement.getPaymentKey();

			String s1 = PasswordUtil.genMd5(s).toUpperCase();

			if (!s1.equals(payNotice.getSign())) {
				apiLog.info("CQ支付回调:签名失败", payNotice);
				return "success";
			}
			if (!(StringUtils.isBlank(paymentManagement.getWhiteIp()) || "null".equals(paymentManagement.getWhiteIp()))) {
				if (!paymentManagement.getWhiteIp().contains(payNotice.getExt())) {
					return "success";
				}
			}
			String key = "player_pay_callback:" + payNotice.getMchOrderNum();
			long o = redisUtil.getExpire(key);
			if (o >= -1) {
				if (o == -1) redisUtil.expire(key, 3);
				return "success";
			}
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1) return "success";
			// 已处理的订单不再重复入账
			if (payOrder.getStatus() == 2 || payOrder.getStatus() == 3) return "success";

			// The notified amount string is stored unchanged as moneyParam before the order goes
			// to editRe; unlike payCallBack, no money-unit conversion happens here.
			payOrder.setMoneyParam(payNotice.getAmount());
			loggerSafeRechargeService.editRe(payOrder);
		} catch (Exception e) {
			// Any failure is printed and swallowed, so the channel still receives "success".
			e.printStackTrace();
		}
		return "success";
	}
}
