/*
 * Creates recharge links and bank payouts through one payment gateway, and handles that gateway's
 * recharge and payout notifications. getPayUrl asks requestPayUrl for a link and saves the
 * recharge record only once a link exists. payCallBack and behalfCallBack check the order, prior
 * balance changes, the gateway config, the MD5 signature, an IP list and a short-lived Redis key
 * before they change a record. behalfRequest signs and posts a payout for a withdrawal and keeps
 * the request and response in the caller's map. Every signature is the uppercase MD5 of
 * SignUtil.sortData output plus "&key=" and the configured key.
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
import com.evredor.ball.bean.dto.api.egy.boy.PayCallBackDtoBoy;
import com.evredor.ball.bean.dto.api.egy.boy.PayParamBackDtoBoy;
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
import com.evredor.ball.service.pay.IPlayerPayServiceBoy;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.cha.SignUtil;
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
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;

@Service
public class PlayerPayServiceImplBoy implements IPlayerPayServiceBoy {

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

	/**
	 *  充值
	 * @param currentUser 当前用户
	 * @param money 充值金额
	 * @param orderId 充值单号
	 * @param payType 充值支付类型
	 * @return 充值链接
	 */
	@Override
	public BaseResponse getPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
		//①正常充值
		BallLoggerRecharge build = PlayerServiceImpl.getBallLoggerRecharge(currentUser, money, orderId, payType);
		// The amount goes out as whole units through intValue, so 99.9 is sent as "99". The
		// username is the numeric user id turned into a string.
		String payUrl = this.requestPayUrl(payType, PayParamDtoTnz.builder()
				.orderNo(orderId)
				.amount(String.valueOf(money.intValue()))
				.username(currentUser.getUserId()+"")
				.build());


		// An empty link stands for every failure in requestPayUrl: a non-200 code, blank data or
		// any exception. In that case the call returns 103 and no recharge record is saved.
		if (StringUtils.isBlank(payUrl)) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));

		}
		Map map = new HashMap();
		map.put("UrlAddress", payUrl);

		// The record keeps the same map that is returned, so the stored link and the response use
		// the same "UrlAddress" key.
		build.setPayUrl(map);

		playerService.rechargeEditSuperName(currentUser, build);
		return BaseResponse.successWithData(map);
	}

	/**
	 *发送第三方请求生成充值链接
	 * @param paymentManagement 服务配置
	 * @return url
	 */
	@Override
	public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam) {

		String url = paymentManagement.getUstdServer();

		try {
			// Turns the whole-unit string into the gateway's smallest unit: "99" gives 99 × 100 =
			// 9900. A non-numeric amount throws, and the catch then returns "".
			Long amount = Double.valueOf(BigDecimalUtil.mul(Double.valueOf(payParam.getAmount()) , 100.00)).longValue();

			Map<String, Object> payMap = new HashMap<>();
			payMap.put("pay_amount", amount);
			payMap.put("merchant_no", paymentManagement.getMerchantNo());
			payMap.put("notify_url", paymentManagement.getUstdCallback());
			payMap.put("out_trade_no",payParam.getOrderNo());
			payMap.put("pay_type", paymentManagement.getPaymentCode());

			// The string is hashed before "sign" is put into payMap, so the signature never covers
			// itself.
			String signStr =SignUtil.sortData(payMap) + "&key=" + paymentManagement.getPaymentKey();
			String sign = PasswordUtil.genMd5(signStr).toUpperCase();

			payMap.put("sign", sign);

			apiLog.info("BOY请求支付数据：{},签名:{}", payMap,sign);

			String response = HttpUtil.doPost(url,null,JsonUtil.toJson(payMap));
			apiLog.info("BOY请求支付地址:{}",response);

			// Success requires the code to be exactly the string "200". Any other code, or a blank
			// data field, returns "".
			PayParamBackDtoBoy payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoBoy.class);
			if (!"200".equals(payCallBackDto.getCode())) {
				return "";
			}

			String data = payCallBackDto.getData();
			if (!StringUtils.isBlank(data)) {
				return data;
			}

			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * @param payCallBackDto 回调dto
	 * @return 回调响应
	 */
	@Override
	public String payCallBack(PayCallBackDtoBoy payCallBackDto) {

		apiLog.info("BOY支付回调：{}",payCallBackDto);

		try {
			// Every status other than "1" is acknowledged with "OK" and changes nothing.
			if (!"1".equals(payCallBackDto.getStatus())) {
				return "OK";
			}

			BallLoggerRecharge payOrder = loggerRechargeService.findByOrderNo(payCallBackDto.getOut_trade_no());
			if (payOrder == null) {
				apiLog.info("BOY无法找到支付订单");
				return "OK";
			}


			// If a balance change already exists for this order, the recharge was already
			// credited. Its type is 1 when the order type is 1 and 11 otherwise.
			BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(payOrder.getType() == 1 ? 1 : 11 , payOrder.getOrderNo(), payOrder.getPlayerId());
			if (byOrderId != null) {
				return "OK";
			}



			//支付配置服务
			BallPaymentManagement paymentManagement = paymentManagementService.findById(payOrder.getPayId());
			// The order's payment config must have pay type 65. A mismatch is logged and answered
			// with "success" instead of "OK".
			if (paymentManagement.getPayType() != 65) {
				apiLog.info("BOY订单支付与回调不匹配{}",payOrder);
				return "success";
			}


			//验证
			Map<String, Object> data = new HashMap<>();
			// These are the signed fields: merchant_no, out_trade_no, pay_amount, pay_rate,
			// pay_type, pay_way and status. extInfo and sign are not part of the hash.
			data.put("merchant_no", payCallBackDto.getMerchant_no());
			data.put("out_trade_no", payCallBackDto.getOut_trade_no());
			data.put("pay_amount", payCallBackDto.getPay_amount());
			data.put("pay_rate", payCallBackDto.getPay_rate());
			data.put("pay_type", payCallBackDto.getPay_type());
			data.put("pay_way", payCallBackDto.getPay_way());

			data.put("status", payCallBackDto.getStatus());
			String signData = SignUtil.sortData(data);
			signData +="&key=" + paymentManagement.getPaymentKey();


			String sign = PasswordUtil.genMd5(signData).toUpperCase();
			if (!sign.equals(payCallBackDto.getSign())) {
				apiLog.info("BOY支付回调:签名失败", payCallBackDto);
				return "success";
			}

			//ip限制
			if (!StringUtils.isBlank(paymentManagement.getWhiteIp()) && !"null".equals(paymentManagement.getWhiteIp())) {
				// The check is a substring test of extInfo against the stored whiteIp text. A
				// blank or "null" list skips it.
				if (!paymentManagement.getWhiteIp().contains(payCallBackDto.getExtInfo())) {
					return "OK";
				}
			}

			String key = "player_pay_callback:" + payCallBackDto.getOut_trade_no();
			// Any expiry of -1 or more counts as an existing key, and the call returns at once. A
			// -1 is given a 3-second expiry so that the key cannot stay forever.
			long expire = redisUtil.getExpire(key);
			if (expire >= -1) {
				if (expire == -1) {
					redisUtil.expire(key, 3);
				}
				return "OK";
			}
			// Two callers can both pass the expiry check. Only the one whose incr returns 1 goes
			// on, and the key lapses after 5 seconds.
			long incr = redisUtil.incr(key, 1);
			redisUtil.expire(key, 5);
			if (incr > 1) {
				return "OK";
			}


			// Orders already at status 2 or 3 are not edited again. The edit below sets status 2.
			if (payOrder.getStatus() == 2 || payOrder.getStatus() ==3) {
				return "OK";
			}

			//成功
			Double mul = (Double.parseDouble(payCallBackDto.getPay_amount())/100)* BigDecimalUtil.PLAYER_MONEY_UNIT.longValue();
			// pay_amount is in the gateway's smallest unit. It is divided by 100 and scaled by
			// PLAYER_MONEY_UNIT, then truncated to long for moneyReal, so "9900" becomes 99 ×
			// PLAYER_MONEY_UNIT.
			BallLoggerRecharge edit = BallLoggerRecharge.builder().id(payOrder.getId()).status(2).moneyReal(mul.longValue()).build();
			boolean editRes = loggerRechargeService.edit(edit);
			// The edit's outcome, the converted amount and the needed services go to the shared
			// success routine in PlayerPayServiceImplXD.
			PlayerPayServiceImplXD.onIndSuccess(payOrder,paymentManagement,mul,edit,editRes,systemConfigService,loggerRechargeService,webSocketManager,apiLog);

			return "OK";

		}catch (Exception e){
			// Exceptions are printed and the call still returns "OK", so the gateway is
			// acknowledged even when processing stopped partway.
			e.printStackTrace();
		}
		return "OK";
	}

	/**
	 * @param behalfMap 请求参数和返回结果
	 */
	@Override
	public BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal withdrawal, BallBankCard bankCard, Map<String, Object> behalfMap) {
		// behalfMap is filled in for the caller: "req" holds the signed parameters, "res" the
		// response or error text, and "timeout" is 1 on a network timeout.
		String url = ballPayBehalf.getServerUrl();

		String failMessage = null;

		try {

			// usdtMoney is held in player units. Dividing by PLAYER_MONEY_UNIT and multiplying by
			// 100 gives the gateway's smallest unit, so 50 × PLAYER_MONEY_UNIT becomes 5000 after
			// longValue.
			Double div = BigDecimalUtil.div(withdrawal.getUsdtMoney().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()) * 100.00;
			// The map keeps keys in insertion order. Each key holds a list, and toSingleValueMap
			// takes the first value for both signing and the JSON body.
			MultiValueMap<String, Object> payMap = new  LinkedMultiValueMap();
			payMap.add("pay_amount", div.longValue());
			payMap.add("merchant_no", ballPayBehalf.getMerchantNo());
			payMap.add("notify_url", ballPayBehalf.getLocalCallback());
			payMap.add("out_trade_no",withdrawal.getOrderNo());
			payMap.add("pay_type", ballPayBehalf.getDocumentType());

			// With areaType -1 the card's city field is sent as bankCode. Otherwise the bank name
			// is looked up within the payout config's area and the first match is used; no match
			// returns e31.
			if (bankCard.getAreaType() != null && bankCard.getAreaType() == -1) {
				payMap.add("bankCode", bankCard.getCity());
				payMap.add("cardNo", bankCard.getCardNumber());
				payMap.add("customerName", bankCard.getCardName());

			} else {
				Long areaId = ballPayBehalf.getAreaId();
				List<BallBank> banks = ballBankService.findByName(areaId, bankCard.getBankName());
				if (banks == null || banks.isEmpty()) {
					return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e31"));
				}
				BallBank bank = banks.get(0);

				payMap.add("bankCode", bank.getBankCode());
				payMap.add("cardNo", bankCard.getCardNumber());
				payMap.add("customerName", bankCard.getCardName());
			}

			// The hash is made before sign is added, the same rule as in requestPayUrl.
			String signStr = SignUtil.sortData(payMap.toSingleValueMap()) + "&key=" + ballPayBehalf.getPaymentKey();
			String sign = PasswordUtil.genMd5(signStr).toUpperCase();

			payMap.add("sign", sign);

			apiLog.info("BOY请求代付数据：{},签名:{}", payMap,sign);

			// The request is stored before posting, so the caller still has it if the post throws.
			behalfMap.put("req", payMap);
			String response = HttpUtil.doPost(url,null,JsonUtil.toJson(payMap.toSingleValueMap()));

			behalfMap.put("res", response);

			apiLog.info("BOY请求代付:{}:{}", response,withdrawal.getOrderNo());

			PayParamBackDtoBoy payCallBackDto = JsonUtil.fromJson(response, PayParamBackDtoBoy.class);
			// Code "200" sets the withdrawal to status 5, records the payout config and time, and
			// clears remarkFail. Any other code only writes the gateway message into remarkFail.
			if ("200".equals(payCallBackDto.getCode())) {
				loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).status(5).usdtMoney(withdrawal.getUsdtMoney()).usdtRate(withdrawal.getUsdtRate()).remarkFail("").behalfId(ballPayBehalf.getId()).behalfTime(System.currentTimeMillis()).build());
				return BaseResponse.successWithData(MapUtil.newMap("sucmsg","e64"));
			} else {
				loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(payCallBackDto.getMsg() + "").build());
				return BaseResponse.failedWithMsg(payCallBackDto + "");
			}

		} catch(ResourceAccessException ex){
			// Timeouts set the timeout flag and leave the withdrawal record unedited.
			behalfMap.put("timeout", 1);
			behalfMap.put("res", ex.getMessage());
			failMessage = ex.getMessage();
		}catch(SocketTimeoutException ex){
			behalfMap.put("timeout", 1);
			behalfMap.put("res", ex.getMessage());
			failMessage = ex.getMessage();
		}catch (Exception e){
			e.printStackTrace();
			behalfMap.put("res", e.getMessage());
			// Other errors store their message, or toString when there is no message, in
			// remarkFail, cut to 250 characters; a 300-character message keeps its first 250.
			failMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			failMessage = failMessage.length() > 250 ? failMessage.substring(0, 250) : failMessage;
			loggerWithdrawalService.edit(BallLoggerWithdrawal.builder().id(withdrawal.getId()).remarkFail(failMessage).build());
		}

		// This line is reached only from the catch blocks, with the captured error text.
		return BaseResponse.failedWithMsg("error[" + failMessage + "]" );
	}

	@Override
	public void behalfCallBack(PayCallBackDtoBoy payNotice){

		apiLog.info("BOY代付回调:{}",payNotice);
		BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOut_trade_no());
		if (withdrawal == null) {
			return;
		}
		// Withdrawals at status 8 are ignored.
		if (withdrawal.getStatus() == 8) {
			return;
		}

		// A type-12 balance change for this order means the payout was already handled.
		BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(12, withdrawal.getOrderNo(), withdrawal.getPlayerId());
		if (byOrderId != null) {
			return;
		}

		//代付服务
		BallPayBehalf byId = payBehalfService.findById(withdrawal.getBehalfId());
		// The payout config must have payType2 37. Unlike payCallBack, the IP check here comes
		// before the signature check.
		if (byId.getPayType2() != 37) {
			apiLog.info("BOY代付订单支付与回调不匹配{}",withdrawal);
			return;
		}

		//ip限制
		if (byId != null && !StringUtils.isBlank(byId.getWhiteIp()) && !"null".equals(byId.getWhiteIp())) {
			if (!byId.getWhiteIp().contains(payNotice.getExtInfo())) {
				apiLog.info("BOY代付,请求IP限制:{}",payNotice.getExtInfo());
				return;
			}
		}


		// This signature covers msg but not pay_way, which differs from the recharge
		// notification's field set.
		Map<String, Object> data = new HashMap<>();
		data.put("merchant_no", payNotice.getMerchant_no());
		data.put("out_trade_no", payNotice.getOut_trade_no());
		data.put("pay_amount", payNotice.getPay_amount());
		data.put("pay_rate", payNotice.getPay_rate());
		data.put("pay_type", payNotice.getPay_type());
		data.put("status", payNotice.getStatus());
		data.put("msg", payNotice.getMsg());

		String signData = SignUtil.sortData(data);
		signData +="&key=" + byId.getPaymentKey();


		String sign = PasswordUtil.genMd5(signData).toUpperCase();
		if (!sign.equals(payNotice.getSign())) {
			apiLog.info("BOY代付回调:签名失败", payNotice);
			return;
		}

		// The key prefix is the same one payCallBack uses. A recharge and a payout with the same
		// out_trade_no therefore share one dedup key.
		String key = "player_pay_callback:" + payNotice.getOut_trade_no();
		long expire = redisUtil.getExpire(key);
		if (expire >= -1) {
			if (expire == -1) {
				redisUtil.expire(key, 3);
			}
			return;
		}
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5);
		if (incr > 1) {
			return;
		}

		// 代付成功
		if (withdrawal.getStatus() == 4) {
			apiLog.info("BOY代付回调:重复回调");
			return;
		}

		BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();

		edit.setOker("sys");
		edit.setUpdatedAt(System.currentTimeMillis());

		// Status "1" maps to 4 and "3" to 6. Any other status returns without editing.
		if ("1".equals(payNotice.getStatus())) {
			edit.setStatus(4);//成功
		} else {
			if ("3".equals(payNotice.getStatus())) {
				edit.setStatus(6);
			} else {
				return;
			}
		}
		edit.setBehalfNo(payNotice.getOut_trade_no());
		Boolean res = loggerWithdrawalService.edit(edit);

		// The shared withdrawal-success routine runs only when the edit succeeded and the new
		// status is 4. Status 6 is only saved.
		if (res && edit.getStatus() == 4) {
			BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
			BallPayBehalfServiceImpl.onWithdrawalSuccess(withdrawal,player,ballPlayerService,ballBalanceChangeService,bankCardService,basePlayerService,ballPlayerReportService,ballPlayerGroupReportService,systemConfigService.getSystemConfig(),loggerCalendarService,ballWithdrawalRiskService);

		}
	}


}
