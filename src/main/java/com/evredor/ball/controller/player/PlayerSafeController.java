/*
 * Serves the player-facing safe endpoints under /player/safe: the safe configuration, the player's
 * safe balance, listings of recharge channels, starting a recharge, transferring to another
 * account, moving safe money to the balance, and three paged histories. Every handler except the
 * configuration endpoint first resolves the caller with playerService.getCurrentUser, which can
 * throw the token-invalid or player-disabled exceptions declared on each method. The handlers then
 * delegate the real work to the injected services and wrap the result in a BaseResponse. The
 * injected service fields are only read, never reassigned, so the handlers keep no state of their
 * own between calls.
 */
package com.evredor.ball.controller.player;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeTransfer;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.bean.dto.req.player.RechargeRequest;
import com.evredor.ball.bean.dto.req.player.SafeTransferRequest;
import com.evredor.ball.bean.dto.req.player.ToBalanceRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.service.safe.IBallSafeConfigService;
import com.evredor.ball.utils.GeoLiteUtil;
import com.evredor.ball.utils.IpUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/player/safe")
@Api(tags = "玩家 - 保险柜")
public class PlayerSafeController {

	/**
	 * The injected services are the only shared state. Each handler reads whichever of them it
	 * needs, and none of the handlers writes to these fields.
	 */
	@Resource
	IPlayerService playerService;

	@Resource
	IBallPlayerSafeService playerSafeService;

	@Autowired
	private IBallPaymentManagementService paymentManagementService;

	@Autowired
	IBallLoggerSafeTransferService loggerSafeTransferService;

	@Autowired
	IBallLoggerSafeRechargeService loggerSafeRechargeService;

	@Autowired
	IBallSafeChangeService safeChangeService;

	@Autowired
	IBallSafeConfigService safeConfigService;

	@ApiOperation(value = "配置", notes = "配置,{\n" +
			"    \"rate\": 汇率\"86\",\n" +
			"    \"rewardConfig\": 优惠配置\"[{\\\"min\\\":100,\\\"max\\\":100000000,\\\"rate\\\":\\\"0\\\",\\\"fixed\\\":\\\"0\\\"},{\\\"min\\\":100000000,\\\"max\\\":200000000,\\\"rate\\\":\\\"0\\\",\\\"fixed\\\":\\\"0\\\"}]\",\n" +
			"    \"symbol\": 货币符号\"￥\",\n" +
			"    \"showH5\": 是否显示0否 1是\",", httpMethod = "GET")
	@ApiImplicitParams({
	})
	@GetMapping("conf")
	public Object config(HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {

		// Unlike the other handlers, this one never resolves the current player. Whatever single
		// record findOne returns goes back as the response data, unchanged.
		BallSafeConfig playerSafe = safeConfigService.findOne();
		return BaseResponse.successWithData(playerSafe);
	}


	@ApiOperation(value = "账号信息", notes = "账号信息,\"money\": 余额,\n" +
			"    \"todayIncome\": 今日收益,\n" +
			"    \"totalIncome\": 累计收益,\n" +
			"    \"symbol\": 货币符号,", httpMethod = "GET")
	@ApiImplicitParams({
	})
	@GetMapping("info")
	public Object info(HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// The player's safe record is loaded by the caller's id. Its display symbol is then filled
		// in from the global safe configuration, so the symbol in the response comes from that
		// shared setting rather than from the player's own record.
		BallPlayerSafe playerSafe = playerSafeService.findByPlayerId(currentUser.getId());
		playerSafe.setSymbol(safeConfigService.findOne().getSymbol());
		return BaseResponse.successWithData(playerSafe);
	}

	@ApiOperation(value = "充值准备-多渠道", notes = "充值准备,{\n" +
			"    \"img\": \"图片\",\n" +
			"    \"fast\": \"快捷充值金额\",\n" +
			"    \"unholdMsg\": \"维护消息\",\n" +
			"    \"rate\": \"汇率\",\n" +
			"    \"name\": \"支付名称\",\n" +
			"    \"minMax\": \"最低-最高金额\",\n" +
			"    \"currencySymbol\": \"货币代码\",\n" +
			"    \"id\": 16,\n" +
			"    \"sort\": 排序号,\n" +
			"    \"unhold\": 是否维护0否1是\n" +
			"    \"type\": 充值类型1USDT，非1是银行卡\n" +
			"  }", httpMethod = "GET")
	@ApiImplicitParams({
	})
	@GetMapping("recharge_pre_mult")
	public Object bets(HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// The geolocated country of the request IP is written onto the in-memory player before
		// findByAll receives it. The channel lookup therefore sees the country of the current
		// request, not the country stored at an earlier login.
		currentUser.setLoginContry(GeoLiteUtil.getIpAddr(IpUtil.getIpAddress(request)));
		List<BallPaymentManagement> list = paymentManagementService.findByAll(currentUser);
		List<Map<String, Object>> payWays = new ArrayList<>();
		List<Map<String, Object>> payWaysTop = new ArrayList<>();
		for (BallPaymentManagement item : list) {
			// A channel is offered only if all of these hold: the player's username is not
			// blacklisted on it, its payType is neither 30 nor 62, and its useType is not 1.
			// Channels that fail any one of these tests are dropped without notice.
			if (!item.inBlack(currentUser.getUsername())&&item.getPayType().intValue()!=30&&item.getPayType().intValue()!=62&&item.getUseType().intValue()!=1) {
				Map<String, Object> pay1 = new HashMap<>();
				pay1.put("id", item.getId());
				pay1.put("sort", item.getSort());
				pay1.put("name", item.getName());
				pay1.put("img", item.getImgUrl());
				pay1.put("type", item.getPayType());//1USDT，非1是银行卡
				pay1.put("fast", item.getFastMoney());
				pay1.put("def", item.getDefMoney());
				pay1.put("rate", item.getRate());
				pay1.put("minMax", item.getMinMax());

				pay1.put("unhold", item.getUnhold());
				// A blank or missing maintenance message is replaced with the literal "invalid".
				// This keeps the unholdMsg key present and non-blank in every entry.
				pay1.put("unholdMsg", StringUtils.isBlank(item.getUnholdMessage()) ? "invalid" : item.getUnholdMessage());
				pay1.put("currencySymbol", item.getCurrencySymbol());
				// Channels with sort 100 or higher keep the order in which findByAll returned them
				// and always come first. For example, sorts 120, 5 and 40 yield 120 first, then 5
				// and 40 in random order.
				if (item.getSort() >= 100) {
					payWaysTop.add(pay1);
				} else {
					payWays.add(pay1);
				}
			}
		}
		// Only the lower-sorted channels are shuffled, using the shared TimeUtil.random generator,
		// and they are then appended after the top group. As a result, the order of that part of
		// the response can change from one request to the next.
		Collections.shuffle(payWays, TimeUtil.random);
		payWaysTop.addAll(payWays);


		return BaseResponse.successWithData(payWaysTop);
	}

	@ApiOperation(value = "充值准备-单U", notes = "充值准备,{\n" +
			"    \"img\": \"图片\",\n" +
			"    \"fast\": \"快捷充值金额\",\n" +
			"    \"unholdMsg\": \"维护消息\",\n" +
			"    \"rate\": \"汇率\",\n" +
			"    \"name\": \"支付名称\",\n" +
			"    \"minMax\": \"最低-最高金额\",\n" +
			"    \"currencySymbol\": \"货币代码\",\n" +
			"    \"id\": 16,\n" +
			"    \"sort\": 排序号,\n" +
			"    \"unhold\": 是否维护0否1是\n" +
			"    \"type\": 充值类型1USDT，非1是银行卡\n" +
			"  }", httpMethod = "GET")
	@ApiImplicitParams({
	})
	@GetMapping("recharge_pre")
	public Object safeRechargeSigle(HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		currentUser.setLoginContry(GeoLiteUtil.getIpAddr(IpUtil.getIpAddress(request)));

		// Only the channel found by findByType(1) is returned here, as a single map rather than a
		// list. This map omits the sort, type and def keys that the multi-channel endpoint
		// includes. When no such channel exists, the response is still a success, with null data.
		BallPaymentManagement item = paymentManagementService.findByType(1);
		if(item!=null) {
			Map<String, Object> pay1 = new HashMap<>();
			pay1.put("id", item.getId());
			pay1.put("name", item.getName());
			pay1.put("img", item.getImgUrl());
			pay1.put("fast", item.getFastMoney());
			pay1.put("rate", item.getRate());
			pay1.put("minMax", item.getMinMax());
			pay1.put("unhold", item.getUnhold());
			// As in the list endpoint, a blank maintenance message becomes "invalid" so that
			// clients always receive a non-blank value.
			pay1.put("unholdMsg", StringUtils.isBlank(item.getUnholdMessage()) ? "invalid" : item.getUnholdMessage());
			pay1.put("currencySymbol", item.getCurrencySymbol());
			return BaseResponse.successWithData(pay1);
		}
		return BaseResponse.successWithData(null);
	}


	@ApiOperation(value = "充值", notes = "充值,\n" +
			"错误key:payTypeDisabled: 支付通道维护,payMoneyTooMinOrMax: 支付金额过小或过大,payFrequently:支付频率过快,rechargeUrlError: 获取充值地址失败", httpMethod = "POST")
	@ApiImplicitParams({@ApiImplicitParam(name = "money", value = "充值金额", required = true),
			@ApiImplicitParam(name = "payId", value = "充值类型ID", required = true)})
	@PostMapping("recharge")
	public Object recharge(@Validated RechargeRequest rechargeRequest, HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {

		BallPlayer currentUser = playerService.getCurrentUser(request);
		String ipAddress = IpUtil.getIpAddress(request);
		// The request IP and its geolocated country are both set on the player before rechargePre
		// runs, so the service works with the current request's network details. Its BaseResponse,
		// including any failure keys it sets, is returned exactly as the service built it.
		currentUser.setTheNewIp(ipAddress);
		currentUser.setLoginContry(GeoLiteUtil.getIpAddr(ipAddress));
		BaseResponse response = playerSafeService.rechargePre(currentUser, rechargeRequest.getMoney(), rechargeRequest.getPayId());
		return response;
	}


	@ApiOperation(value = "转账", notes = "转账,\n" +
			"错误key:\n" +
			" payNotExist: 转账不可用,transferTooFast: 重复提交,transferFail:转账失败,onlyToSub: 只能给下级转账", httpMethod = "POST")
	@ApiImplicitParams({@ApiImplicitParam(name = "aimName", value = "转入账号", required = true),
			@ApiImplicitParam(name = "money", value = "转入金额", required = true),
			@ApiImplicitParam(name = "payPwd", value = "支付密码", required = true)})
	@PostMapping("transfer")
	public Object recharge(@Validated SafeTransferRequest param, HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {

		BallPlayer currentUser = playerService.getCurrentUser(request);
		BaseResponse response = null;
		try {
			// Two checked exceptions from editRe are turned into failures with code 103: a
			// ParseException maps to the transferFail key and ToBalanceNotEnoughException maps to
			// balanceNotEnough. Any other outcome, success or failure, is the service's own
			// response. This method shares the name recharge with two others, but Spring routes to
			// each one by its separate mapping.
			response = loggerSafeTransferService.editRe(currentUser, param);
		} catch (ParseException e) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "transferFail"));
		} catch (ToBalanceNotEnoughException e) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "balanceNotEnough"));
		}

		return response;
	}
	@ApiOperation(value = "划转", notes = "划转,\n" +
			"错误key:\n" +
			" toBalanceTooFast: 重复提交,toBalanceFail:划转失败", httpMethod = "POST")
	@ApiImplicitParams({@ApiImplicitParam(name = "money", value = "转入金额", required = true),
			@ApiImplicitParam(name = "payPwd", value = "支付密码", required = true)})
	@PostMapping("toBalance")
	public Object toBalance(@Validated ToBalanceRequest param, HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {

		BallPlayer currentUser = playerService.getCurrentUser(request);
		BaseResponse response = null;
		try {
			// Only ToBalanceNotEnoughException is caught here, and it becomes code 103 with the
			// balanceNotEnough key. Other failures, such as the ones listed in the endpoint notes,
			// come back inside the response the service returns.
			response = loggerSafeTransferService.toBalance(currentUser, param);
		} catch (ToBalanceNotEnoughException e) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "balanceNotEnough"));
		}

		return response;
	}

	@ApiOperation(value = "充值记录", notes = "充值记录,\"createdAt\": 创建时间,\n" +
			"        \"updatedAt\": 充值到账时间,\n" +
			"        \"playerId\": 2,\n" +
			"        \"playerName\": \"demo_player2\",\n" +
			"        \"money\": 充值金额,\n" +
			"        \"moneySys\": 转系统金额,\n" +
			"        \"discount\": 优惠,\n" +
			"        \"orderNo\": \"订单号\",\n" +
			"        \"status\": 1.拉起订单2.已充值3.已到账4充值超时,", httpMethod = "POST")
	@ApiImplicitParams({@ApiImplicitParam(name = "pageNo", value = "页码"),
			@ApiImplicitParam(name = "pageSize", value = "数量")})
	@PostMapping("rechargeLog")
	public Object recharge(
			@Validated BallLoggerSafeRecharge query,
			@RequestParam(defaultValue = "1") Integer pageNo,
			@RequestParam(defaultValue = "20") Integer pageSize,
			HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// The filter fields are bound from request parameters into the query object. Paging
		// defaults to page 1 with 20 rows when pageNo or pageSize is omitted. The resolved player
		// is passed to search together with the filter, and the SearchResponse is wrapped without
		// any change.
		SearchResponse<BallLoggerSafeRecharge> search = loggerSafeRechargeService.search(currentUser, query, pageNo, pageSize);

		return BaseResponse.successWithData(search);
	}

	@ApiOperation(value = "转账记录", notes = "转账记录,\"createdAt\": 转账时间,\n" +
			"        \"playerId\": 2,\n" +
			"        \"playerName\": \"demo_player2\",\n" +
			"        \"aimName\": \"转入账户\",\n" +
			"        \"money\": 金额,\n" +
			"        \"orderNo\": \"订单号\",", httpMethod = "POST")
	@ApiImplicitParams({@ApiImplicitParam(name = "pageNo", value = "页码"),
			@ApiImplicitParam(name = "pageSize", value = "数量")})
	@PostMapping("transferLog")
	public Object transfer(
			@Validated BallLoggerSafeTransfer query,
			@RequestParam(defaultValue = "1") Integer pageNo,
			@RequestParam(defaultValue = "20") Integer pageSize,
			HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// This endpoint pages transfer records in the same way as the recharge log, with the same
		// defaults of page 1 and 20 rows. It also passes the caller and the bound filter straight
		// to the transfer log service.
		SearchResponse<BallLoggerSafeTransfer> search = loggerSafeTransferService.search(currentUser, query, pageNo, pageSize);

		return BaseResponse.successWithData(search);
	}

	@ApiOperation(value = "账变记录", notes = "账变记录,\"createdAt\": 日期,\n" +
			"        \"orderNo\": \"订单号\",\n" +
			"        \"playerId\": 2,\n" +
			"        \"playerName\": \"demo_player2\",\n" +
			"        \"changeMoney\": 变化金额,\n" +
			"        \"initMoney\": 变化前金额,\n" +
			"        \"dnedMoney\": 变化后金额,\n" +
			"        \"changeType\": 类型 1.充值 2.转账 3充值优惠 4.划转 5.充值补偿 6.人工,\n" +
			"        \"remark\": \"转账时为转账目标账号\"", httpMethod = "POST")
	@ApiImplicitParams({@ApiImplicitParam(name = "pageNo", value = "页码"),
			@ApiImplicitParam(name = "pageSize", value = "数量")})
	@PostMapping("changeLog")
	public Object changeLog(
			@Validated BallSafeChange query,
			@RequestParam(defaultValue = "1") Integer pageNo,
			@RequestParam(defaultValue = "20") Integer pageSize,
			HttpServletRequest request)
			throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// Safe balance changes are paged through safeChangeService with the same page 1 and 20-row
		// defaults. The current player and the bound BallSafeChange filter are handed to the
		// search, and its result is returned as the success data.
		SearchResponse<BallSafeChange> search = safeChangeService.search(currentUser, query, pageNo, pageSize);

		return BaseResponse.successWithData(search);
	}
}
