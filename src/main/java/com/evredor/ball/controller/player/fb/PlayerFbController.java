/*
 * Serves the player-facing merchant exchange under /player/fb: shared settings, merchant
 * application and trade limits, per-party order statistics, recharge, and the order message inbox.
 * Most handlers first resolve the caller through playerService.getCurrentUser(request), which can
 * throw TokenInvalidedException or PlayerDisabledException, then hand the work to a service bean
 * and wrap its result in a BaseResponse. The three statistics endpoints share one pattern: the
 * order service returns one row per order status, and each row's id is read as a count. The
 * controller keeps no per-request state; its fields are only injected services.
 */
package com.evredor.ball.controller.player.fb;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallPlayerFbMsg;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dto.req.fb.MerMsgRequest;
import com.evredor.ball.bean.dto.req.fb.MerOpenRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleMoney;
import com.evredor.ball.bean.dto.req.fb.MerSoldoutRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.fb.IBallFbConfigService;
import com.evredor.ball.service.fb.IBallPlayerFbMsgService;
import com.evredor.ball.service.fb.IBallPlayerFbOrderService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.GeoLiteUtil;
import com.evredor.ball.utils.IpUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.ResponseMessageUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/player/fb")
@Api(tags = "玩家 - 商户")
public class PlayerFbController {

	/**
	 * Maps the request to the calling player; every handler that acts for "me" starts here.
	 */
	@Resource
	IPlayerService playerService;

	@Autowired
	IBallLoggerSafeTransferService loggerSafeTransferService;

	@Autowired
	IBallLoggerSafeRechargeService loggerSafeRechargeService;

	@Autowired
	IBallSafeChangeService safeChangeService;

	/**
	 * Holds the merchant records: lookup by player id or merchant id, application, sale limits and
	 * recharge.
	 */
	@Resource
	IBallPlayerMerService ballPlayerMerService;

	@Resource
	IBallFbConfigService ballFbConfigService;

	@Resource
	private IBallPaymentManagementService paymentManagementService;

	@Resource
	private IBallPlayerFbOrderService playerFbOrderService;

	/**
	 * Looks up any player by id, so that buyer details are not limited to the caller.
	 */
	@Resource
	BasePlayerService basePlayerService;

	/**
	 * Reads and updates the order messages exchanged between buyers and merchants.
	 */
	@Resource
	IBallPlayerFbMsgService playerFbMsgService;

	@ApiOperation(value = "配置", notes = "配置,{\n" +
			"    \"rate\": 佣金率(%)\"6\",\n" +
			"    \"payTypes\": 交易方式,\n" +
			"    \"orderTimeout\": 订单超时时间,\n" +
			"    \"currencySymbol\": 货币符号,\n" +
			"    \"dayCancel\": 每日可取消次数,\n" +
			"    \"showH5\": 是否显示 0否 1是,\n" +
			"    \"wsConfig\": ws消息模式 0.限制 1.无限制,\n" +
			"    \"payTypeList\": [\n" +
			"      {\n" +
			"        \"name\": \"bank\",\n" +
			"        \"banks\": \"abc\\naaa\\nbbb\\nccc\",\n" +
			"        \"banksArr\": [\n" +
			"          \"abc\",\n" +
			"          \"aaa\",\n" +
			"          \"bbb\",\n" +
			"          \"ccc\"\n" +
			"        ]\n" +
			"      },\n" +
			"      {\n" +
			"        \"name\": \"wallet\",\n" +
			"        \"banks\": \"aaa\\nbbb\\nccc\\nddd\",\n" +
			"        \"banksArr\": [\n" +
			"          \"aaa\",\n" +
			"          \"bbb\",\n" +
			"          \"ccc\",\n" +
			"          \"ddd\"\n" +
			"        ]\n" +
			"      }\n" +
			"    ]", httpMethod = "GET")
	@ApiImplicitParams({
	})
	@GetMapping("conf")
	public Object config(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		// The whole settings row goes back as is, with no per-player filtering and no login
		// needed.
		BallFbConfig playerSafe = ballFbConfigService.findOne();
		return BaseResponse.successWithData(playerSafe);
	}

	@ApiOperation(value = "申请商户", notes = "申请商户,accountApplying:正在审核中，applyForFailed：申请失败,testerCatnot:测试号不能申请资格", httpMethod = "POST")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "商户姓名", required = true),
			@ApiImplicitParam(name = "code", value = "验证码(手机/邮件)", required = true),
	})
	@PostMapping("open")
	public Object open(MerOpenRequest merOpenRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// Only players whose account type is exactly 2 may apply; any other type, for example 1,
		// gets code 103 with the key "testerCatnot" and the service is never called.
		if (currentUser.getAccountType() != 2) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "testerCatnot"));
		}
		// The service's BaseResponse is returned unchanged, so its error keys (for example
		// "accountApplying") reach the client directly.
		BaseResponse init = ballPlayerMerService.init(merOpenRequest, currentUser);
		return init;
	}


	@ApiOperation(value = "商户信息", notes = "商户信息,\"merName\": \"商户名\",\n" +
			"    \"balance\": 当前额度,\n" +
			"    \"CumulativeSale\": 已用额度\n" +
			"    \"cumulativeGain\": 累计收益,\n" +
			"    \"cumulativeBalance\": 累计额度,\n" +
			"    \"cumulativeCount\": 累计出售笔数,\n" +
			"    \"failCount\": 累计失败笔数,\n" +
			"    \"status\": 0未审核 1已审核 2禁用,\n" +
			"    \"orders\": 成交数\n" +
			"    \"ordersTotal\": 订单总数\n" +
			"    \"todayBalance\": 今日售出额度\n" +
			"    \"todayGain\": 今日获得收益\n" +
			"    \"todayCount\": 今日完成笔数\n" +
			"    \"frozenBalance\": 冻结金额\n" +
			"    \"areaCode\": 区号\n" +
			"", httpMethod = "GET")
	@ApiImplicitParams({
	})
	@GetMapping("info")
	public Object info(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// This is null when the caller never applied, and the handler then returns success with
		// null data instead of an error.
		BallPlayerMer playerSafe = ballPlayerMerService.findByPlayerId(currentUser.getId());
		if (playerSafe != null) {
			// Merchant statistics: the merchant id and the argument 30 go to countStatis, which
			// returns rows grouped by order status.
			List<BallPlayerFbOrder> ballPlayerFbOrders = playerFbOrderService.countStatis(playerSafe.getId(), 30);
			for (BallPlayerFbOrder item : ballPlayerFbOrders) {
				// The status-3 row's id becomes the completed count; it is assigned, not added, so
				// a second status-3 row would replace the first.
				if (item.getStatus() == 3) {
					playerSafe.setOrder(item.getId().intValue());
				}
				// Adds every row's id to the total, starting from the entity's current value.
				// Example: rows (status 3, id 5) and (status 1, id 2) give order 5 and orderTotal
				// 7 when orderTotal started as null.
				playerSafe.setOrderTotal(
						playerSafe.getOrderTotal() == null ? item.getId().intValue() :
								playerSafe.getOrderTotal() + item.getId().intValue()
				);
			}
			// Copies the player's area code onto the merchant object only for this response;
			// nothing here saves it.
			playerSafe.setAreaCode(currentUser.getAreaCode());
		}
		return BaseResponse.successWithData(playerSafe);
	}

	@ApiOperation(value = "买家信息", notes = "买家信息,\"playerName\": \"用户名\",\n" +
			"    \"orders\": 成交数\n" +
			"    \"ordersTotal\": 订单数\n" +
			"    \"playerName\": 用户名\n" +
			"    \"createdAt\": 创建日期\n",
			httpMethod = "POST")
	@ApiImplicitParams(
            @ApiImplicitParam(name = "id", value = "买家ID", required = true)
    )
	@PostMapping("info/buyer")
	public Object infoBuyer(MerSoldoutRequest merSoldoutRequest,HttpServletRequest request) {
		// The buyer comes from the requested id, not from the caller's token, so this endpoint
		// needs no login.
		BallPlayer player = basePlayerService.findById(merSoldoutRequest.getId());
		// Same grouped-status call as the merchant statistics, but keyed by the buyer's player id.
		List<BallPlayerFbOrder> ballPlayerFbOrders = playerFbOrderService.countStatisBuyer(player.getId(), 30);
		Map<String, Object> data = new HashMap<>();
		// Longs here, unlike the int setters on the merchant entity. With rows (status 3, id 4)
		// and (status 2, id 1) the result is orders 4 and ordersTotal 5; with no rows both stay 0.
		long succ = 0, total = 0;
		for (BallPlayerFbOrder item : ballPlayerFbOrders) {
			if (item.getStatus() == 3) {
				succ = item.getId().longValue();
			}
			total += item.getId().longValue();
		}
// 用户名/创建日期/成交数/订单数
		data.put("playerName", player.getUsername());
		// Only these four fields are exposed, so no other player data leaks into the buyer view.
		data.put("createdAt", player.getCreatedAt());
		data.put("orders", succ);
		data.put("ordersTotal", total);
		return BaseResponse.successWithData(data);
	}

	@ApiOperation(value = "卖家信息", notes = "卖家信息,参考商户信息的字段说明", httpMethod = "POST")
	@ApiImplicitParams(
            @ApiImplicitParam(name = "id", value = "卖家ID", required = true)
    )
	@PostMapping("info/saler")
	public Object infoSaler(MerSoldoutRequest merSoldoutRequest, HttpServletRequest request) {
		// Looked up by merchant id, not by player id as in info, and the area code is left unset
		// here.
		BallPlayerMer playerSafe = ballPlayerMerService.findById(merSoldoutRequest.getId());
		if (playerSafe != null) {
			// Uses the same counting as info: the status-3 id becomes order and all ids add into
			// orderTotal.
			List<BallPlayerFbOrder> ballPlayerFbOrders = playerFbOrderService.countStatis(playerSafe.getId(), 30);
			for (BallPlayerFbOrder item : ballPlayerFbOrders) {
				if (item.getStatus() == 3) {
					playerSafe.setOrder(item.getId().intValue());
				}
				playerSafe.setOrderTotal(
						playerSafe.getOrderTotal() == null ? item.getId().intValue() :
								playerSafe.getOrderTotal() + item.getId().intValue()
				);
			}
		}

		// An unknown id gives success with null data rather than an error.
		return BaseResponse.successWithData(playerSafe);
	}

	@ApiOperation(value = "收款限额", notes = "收款限额\n" +
			"错误\n" +
			"accountApplying:商户号申请中\n" +
			"accountDisabled:商户号被禁用\n" +
			"maxMustBigger:金额配置不正确\n" +
			"",

			httpMethod = "POST")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "bmin", value = "最小金额", required = true),
			@ApiImplicitParam(name = "bmax", value = "最大金额", required = true)
	})
	@PostMapping("sale/limit")
	public Object saleMoney(MerSaleMoney merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// Checking bmin and bmax (the "maxMustBigger" key) and the merchant's state is left to the
		// service, which also builds the response.
		BaseResponse init = ballPlayerMerService.saleLimit(merSaleRequest, currentUser);
		return init;
	}

	@ApiOperation(value = "充值准备", notes = "充值准备,{\n" +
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
	public Object bets(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		// Always reads the payment configuration of type 1, whatever the caller asks for.
		BallPaymentManagement item = paymentManagementService.findByType(1);
		Map<String, Object> pay1 = new HashMap<String, Object>();
		pay1.put("id", item.getId());
		pay1.put("name", item.getName());
		pay1.put("img", item.getImgUrl());
		pay1.put("fast", item.getFastMoney());
		pay1.put("rate", item.getRate());
		pay1.put("minMax", item.getMinMax());
		pay1.put("unhold", item.getUnhold());
		// A blank maintenance message is replaced with the literal "invalid", so the client always
		// gets a non-blank string.
		pay1.put("unholdMsg", StringUtils.isBlank(item.getUnholdMessage()) ? "invalid" : item.getUnholdMessage());
		pay1.put("currencySymbol", item.getCurrencySymbol());
		return BaseResponse.successWithData(pay1);
	}

	@ApiOperation(value = "充值", notes = "充值,\n" +
			"错误key:payTypeDisabled: 支付通道维护,payMoneyTooMinOrMax: 支付金额过小或过大,payFrequently:支付频率过快,rechargeUrlError: 获取充值地址失败,merNotExist:商户不存在，merDisabled:商户已被禁用", httpMethod = "POST")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "money", value = "充值金额", required = true),
			@ApiImplicitParam(name = "payId", value = "充值类型ID", required = true)
	})
	@PostMapping("recharge")
	public Object recharge(Double money, Long payId, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// The client IP and its GeoLite country are set on the in-memory player, so they travel
		// with it into rechargePre.
		String ipAddress = IpUtil.getIpAddress(request);
		currentUser.setTheNewIp(ipAddress);
		currentUser.setLoginContry(GeoLiteUtil.getIpAddr(ipAddress));
		// Money and payId are not checked here; range, frequency and channel errors come back from
		// the service as the keys listed above.
		BaseResponse response = ballPlayerMerService.rechargePre(currentUser, money, payId);

		return response;
	}

	@ApiOperation(value = "消息列表-商家", notes = "消息列表-商家,\n" +
			"\"id\": 3,\n" +
			"        \"createdAt\": 1702785401020,\n" +
			"        \"merId\": 3,\n" +
			"        \"playerId\": 15,\n" +
			"        \"orderId\": 32,\n" +
			"        \"merName\": \"samplemer\",\n" +
			"        \"playerName\": \"user13\",\n" +
			"        \"sender\": 1,\n" +
			"        \"content\": \"{\\\"msgType\\\":\\\"3\\\"}\",\n" +
			"        \"unread\": 0,\n" +
			"        \"msgType\": 1.下单(买家下单) 2.下单(商家收款账号) 3.已付款 4.已放款,\n" +
			"        \"orderNo\": \"23121705523634204\"", httpMethod = "POST")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "unread", value = "读取状态 0未读 1已读", required = true),
			@ApiImplicitParam(name = "pageNo", value = "页码"),
			@ApiImplicitParam(name = "pageSize", value = "数量")
	})
	@PostMapping("msg/saler")
	public Object msg(MerMsgRequest merMsgRequest, @RequestParam(defaultValue = "1") Integer pageNo, @RequestParam(defaultValue = "20") Integer pageSize, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// The caller must own a merchant record, because the next line reads its id without a null
		// check.
		BallPlayerMer mer = ballPlayerMerService.findByPlayerId(currentUser.getId());
		// Filters by this merchant's id and the requested unread flag. If unread is not sent it
		// stays null in the query.
		BallPlayerFbMsg query = BallPlayerFbMsg.builder().merId(mer.getId()).unread(merMsgRequest.getUnread()).build();
		// Paging defaults to page 1 with 20 rows when the parameters are missing.
		SearchResponse<BallPlayerFbMsg> response = playerFbMsgService.searchMsg(query, pageNo, pageSize);

		return BaseResponse.successWithData(response);
	}

	@ApiOperation(value = "是否有未读消息", notes = "是否有未读消息\n" +
			"\"hasMsg\": 1(0无 1有)\n" +
			"\"sender\": 0买家 1卖家", httpMethod = "GET")
	@GetMapping("msg/has")
	public Object msgHas(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		BallPlayerMer mer = ballPlayerMerService.findByPlayerId(currentUser.getId());

		// The result has three outcomes: merchant messages give hasMsg 1 and sender 1; otherwise
		// the caller's own buyer messages give hasMsg 1 and sender 0; with neither, hasMsg is 0
		// and sender is -1.
		boolean response = false;
// 先查商户收到的消息
		if (mer != null) {
			response = playerFbMsgService.hasMsg(mer);
		}
// 1 表示卖家有消息
		int sender = response ? 1 : -1;
// 商户无消息时再查自己作为买家的消息
		if (!response) {
			response = playerFbMsgService.hasMsg(currentUser);
			// Runs only when the merchant check found nothing, so a caller with both kinds of
			// message always sees sender 1.
			sender = response ? 0 : -1;
		}
		Map<String, Object> hasMsg = MapUtil.newMap("hasMsg", response ? 1 : 0);
		hasMsg.put("sender", sender);
		return BaseResponse.successWithData(hasMsg);
	}

	@ApiOperation(value = "消息标记已读", notes = "消息标记已读", httpMethod = "POST")
	@ApiImplicitParams(
            @ApiImplicitParam(name = "id", value = "消息ID", required = true)
    )
	@PostMapping("msg/read")
	public Object msgRead(MerSoldoutRequest merSoldoutRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        // The message id from the request goes straight to the service; the caller is not resolved
        // here.
        playerFbMsgService.msgRead(merSoldoutRequest);
		return BaseResponse.SUCCESS;
	}

	@ApiOperation(value = "消息列表-买家", notes = "消息列表-买家,\n" +
			"\"id\": 3,\n" +
			"        \"createdAt\": 1702785401020,\n" +
			"        \"merId\": 3,\n" +
			"        \"playerId\": 15,\n" +
			"        \"orderId\": 32,\n" +
			"        \"merName\": \"samplemer\",\n" +
			"        \"playerName\": \"user13\",\n" +
			"        \"sender\": 1,\n" +
			"        \"content\": \"{\\\"msgType\\\":\\\"3\\\"}\",\n" +
			"        \"unread\": 0,\n" +
			"        \"msgType\": 1.下单(买家下单) 2.下单(商家收款账号) 3.已付款 4.已放款,\n" +
			"        \"orderNo\": \"23121705523634204\"", httpMethod = "POST")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "unread", value = "读取状态 0未读 1已读", required = true),
			@ApiImplicitParam(name = "pageNo", value = "页码"),
			@ApiImplicitParam(name = "pageSize", value = "数量")
	})
	@PostMapping("msg/buyer")
	public Object msgBuyer(MerMsgRequest merMsgRequest, @RequestParam(defaultValue = "1") Integer pageNo, @RequestParam(defaultValue = "20") Integer pageSize, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		BallPlayer currentUser = playerService.getCurrentUser(request);
		// Keyed by the caller's player id, so every player can read buyer messages, with no
		// merchant record needed.
		BallPlayerFbMsg query = BallPlayerFbMsg.builder().playerId(currentUser.getId()).unread(merMsgRequest.getUnread()).build();
		SearchResponse<BallPlayerFbMsg> response = playerFbMsgService.searchMsg(query, pageNo, pageSize);

		return BaseResponse.successWithData(response);
	}

}
