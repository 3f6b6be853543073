/*
 * Exposes the HTTP endpoints of a trade between players and merchants. Players browse the
 * receiving accounts that merchants list. Merchants add, relist and delist their own accounts. A
 * buyer moves an order through placing it, fetching and choosing a pay method, and marking it
 * paid, after which it is marked released, or the order is cancelled. Every handler first resolves
 * the caller with playerService.getCurrentUser, which may throw TokenInvalidedException or
 * PlayerDisabledException, then passes the request and that player to a service. Most handlers
 * return the service's BaseResponse unchanged, while the listing and detail handlers build or load
 * BallPlayerFbOrder records here and decide which side of the trade the caller is on.
 */
package com.evredor.ball.controller.player.fb;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.req.fb.MerBuy2Request;
import com.evredor.ball.bean.dto.req.fb.MerBuy3Request;
import com.evredor.ball.bean.dto.req.fb.MerBuyRequest;
import com.evredor.ball.bean.dto.req.fb.MerOrderRequest;
import com.evredor.ball.bean.dto.req.fb.MerReSaleRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleListRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleRequest;
import com.evredor.ball.bean.dto.req.fb.MerSoldoutRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.fb.IBallPlayerFbMsgService;
import com.evredor.ball.service.fb.IBallPlayerFbOrderService;
import com.evredor.ball.service.fb.IBallPlayerMerAccountService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.ResponseMessageUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 *  玩家C2C
 * </p>
 *
 */
@RestController
@RequestMapping("/player/fb")
@Api(tags = "玩家 - 商户交易")
public class PlayerFbP2pController {

    /**
     * Turns the servlet request into the logged-in BallPlayer; every handler in this controller
     * calls it before doing anything else, so an invalid token or disabled player stops the
     * request with an exception.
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
     * Owns the player receiving accounts and each purchase step (buy, buy1, buy2, fail, trans,
     * succ); the write endpoints here hand their request and the caller straight to it.
     */
    @Resource
    IBallPlayerMerAccountService playerMerAccountService;

    /**
     * Pages orders for the buyer and merchant trade lists and loads a single order by id for the
     * detail view.
     */
    @Resource
    IBallPlayerFbOrderService playerFbOrderService;

    /**
     * Looks up merchant records by id or by owning player id, and runs the paged merchant search
     * behind sale_list.
     */
    @Resource
    IBallPlayerMerService ballPlayerMerService;

    /**
     * Counts unread chat messages on an order, asked from either the "buy" or the "sale" side
     * depending on who is viewing.
     */
    @Resource
    IBallPlayerFbMsgService playerFbMsgService;

    /**
     * Lists merchants for sale, filtered and sorted for the caller. pageNo and pageSize default to
     * 1 and 20 when the client omits them, so a bare call asks for the first twenty entries.
     */
    @ApiOperation(value = "商户列表", notes = "商户列表 \"id\": 2,\n" +
            "        \"merName\": \"merchant01\",\n" +
            "        \"cumulativeCount\": 累计笔数,\n" +
            "        \"failCount\": 失败笔数,\n" +
            "        \"cumulativeSucc\": 成交笔数,\n" +
            "        \"minBalance\": 最小金额,\n" +
            "        \"maxBalance\": 最大金额,\n" +
            "        \"payTypes\": \"收款方式（bank,wallet）\"", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "bmin", value = "金额"),
                    @ApiImplicitParam(name = "type", value = "类型(多个逗号隔开)"),
                    @ApiImplicitParam(name = "sort", value = "排序方式,1.成交笔数 2.成功率 3.成交金额"),
                    @ApiImplicitParam(name = "pageNo", value = "页码"),
                    @ApiImplicitParam(name = "pageSize", value = "数量")
            }
    )
    @PostMapping("sale_list")
    public Object config(MerSaleListRequest buyRequest,
                         @RequestParam(defaultValue = "1") Integer pageNo,
                         @RequestParam(defaultValue = "20") Integer pageSize, HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        // A BallPlayerPayAccount is built to carry the query: type goes into payName, bmin into
        // minBalance, sort into sortColumn, and the caller's id into playerId. type is passed
        // through unsplit even though the notes allow several comma-separated values, and sort
        // stays the raw code (1 deals, 2 success rate, 3 amount).
        SearchResponse<BallPlayerMer> search = ballPlayerMerService.searchSale(BallPlayerPayAccount.builder()
                .payName(buyRequest.getType())
                .minBalance(buyRequest.getBmin())
                .playerId(currentUser.getId())
                .sortColumn(buyRequest.getSort())
                .build(), pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    /**
     * Returns all receiving accounts found for the caller's player id as a plain list, with no
     * paging, wrapped in a success response.
     */
    @ApiOperation(value = "我的收款列表", notes = "我的收款列表\"id\": 2,\n" +
            "        \"createdAt\": 0,\n" +
            "        \"updatedAt\": 0,\n" +
            "        \"merId\": 13373,\n" +
            "        \"bankName\": \"ABC\",\n" +
            "        \"accountName\": \"demo\",\n" +
            "        \"accountNo\": \"123321123321\",\n" +
            "        \"minBalance\": 100,\n" +
            "        \"maxBalance\": 1000,\n" +
            "        \"payName\": \"bank\",\n" +
            "        \"outTime\": 30,\n" +
            "        \"merName\": 30,\n" +
            "        \"cumulativeCount\": 30,\n" +
            "        \"payStatus\": 1", httpMethod = "POST")
    @PostMapping("sale/me")
    public Object configMe(HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        List<BallPlayerPayAccount> accounts = playerMerAccountService.findByPlayerId(currentUser.getId());
        return BaseResponse.successWithData(accounts);
    }

    /**
     * Adds a receiving account for the caller. The controller does no checks of its own, so the
     * error keys listed in the notes (applying, disabled, amount range, unknown type, missing
     * limit, duplicate number, card limit) all come back from playerMerAccountService.sale.
     */
    @ApiOperation(value = "新增收款方式", notes = "新增收款方式\n" +
            "错误\n" +
            "accountApplying:商户号申请中\n" +
            "accountDisabled:商户号被禁用\n" +
            "maxMustBigger:金额配置不正确\n" +
            "typeNotExist:收款方式不存在\n" +
            "limitBalanceInvalid:未设置收款限额\n" +
            "accountNoExist:收款账号已存在\n" +
            "maxCards:收款账号已达上限\n", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "type", value = "收款方式", required = true),
                    @ApiImplicitParam(name = "accountNo", value = "收款帐号", required = true),
                    @ApiImplicitParam(name = "bankName", value = "银行名/钱包名", required = true)
            }
    )
    @PostMapping("sale")
    public Object sale(MerSaleRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.sale(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Puts one receiving account back on sale by its id. The caller is passed along with the
     * request, and the service's response is returned as is.
     */
    @ApiOperation(value = "上架", notes = "上架", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "ID", required = true)
            })
    @PostMapping("resale")
    public Object resale(MerReSaleRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.reSale(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Takes one receiving account off sale by its id; like resale, the caller and request go to
     * the service and its response is returned unchanged.
     */
    @ApiOperation(value = "下架", notes = "下架", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "ID", required = true)
            })
    @PostMapping("soldout")
    public Object soldout(MerSoldoutRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.soldout(merSaleRequest, currentUser);
        return response;
    }

    /**
     * First purchase step: opens an order against a merchant for the given amount. The order id it
     * yields is what buy1, buy2, cancel, payed and end take afterwards.
     */
    @ApiOperation(value = "购买-下单", notes = "购买-下单,saleClosed:商户已下架\n" +
            "balanceMinOrMax:购买金额不在指定范围\n" +
            "balanceNotEnough:商户余额不足\n" +
            "dayCancelMax:每日取消订单数达到上限\n" +
            "testerCatnotBuy:测试号不能购买\n" +
            "hasUnFinishOrder:有未完成订单不能购买\n", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "商户ID", required = true),
                    @ApiImplicitParam(name = "money", value = "购买金额", required = true)
            }
    )
    @PostMapping("buy")
    public Object buy(MerBuyRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        // Only players whose account type equals 2 may buy. Any other type gets failure code 103
        // with the testerCatnotBuy message, and the service is never called; the other listed
        // errors come from the service.
        if (currentUser.getAccountType() != 2) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "testerCatnotBuy"));
        }
        BaseResponse response = playerMerAccountService.buy(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Second purchase step: given the order id, returns the pay accounts the buyer can use, with
     * fields such as the buyer countdown. MerSoldoutRequest is reused here to carry that order id.
     */
    @ApiOperation(value = "购买-获取支付方式", notes = "购买-获取支付方式\n" +
            "\"id\": 2,\n" +
            "      \"merId\": 3,\n" +
            "      \"playerId\": 3,\n" +
            "      \"bankName\": \"银行名\",\n" +
            "      \"accountName\": \"姓名\",\n" +
            "      \"accountNo\": \"账号\",\n" +
            "      \"payName\": \"支付方式\",\n" +
            "      \"timeoutBuyer\": \"支付倒计时\",\n" +
            "      \"payStatus\": 1", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "订单ID", required = true),
            }
    )
    @PostMapping("buy1")
    public Object buy1(MerSoldoutRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.buy1(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Third purchase step: binds the chosen payId to the order. The service can still refuse with
     * saleClosed, balanceMinOrMax or balanceNotEnough, since the merchant may have changed since
     * the order was placed.
     */
    @ApiOperation(value = "购买-选择支付方式", notes = "购买-选择支付方式,saleClosed:商户已下架\n" +
            "balanceMinOrMax:购买金额不在指定范围\n" +
            "balanceNotEnough:商户余额不足\n", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "订单ID", required = true),
                    @ApiImplicitParam(name = "payId", value = "支付方式ID", required = true),
            }
    )
    @PostMapping("buy2")
    public Object buy2(MerBuy2Request merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.buy2(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Cancels an order with a remark by calling the service's fail method. The remark is required
     * by the documented parameters and travels inside MerBuy3Request.
     */
    @ApiOperation(value = "取消订单", notes = "取消订单", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "ID", required = true),
                    @ApiImplicitParam(name = "remark", value = "取消原因", required = true)
            })
    @PostMapping("buy/cancel")
    public Object soldCancle(MerBuy3Request merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.fail(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Buyer marks the order as paid; the work is done by the service's trans method with the order
     * id and the caller.
     */
    @ApiOperation(value = "购买-标记已付款", notes = "购买-标记已付款", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "ID", required = true)
            })
    @PostMapping("buy/payed")
    public Object buyPayed(MerSoldoutRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.trans(merSaleRequest, currentUser);
        return response;
    }

    /**
     * Marks the funds as released through the service's succ method, the final step of a completed
     * trade.
     */
    @ApiOperation(value = "购买-标记已放款", notes = "购买-标记已放款", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "ID", required = true)
            })
    @PostMapping("buy/end")
    public Object buySucc(MerSoldoutRequest merSaleRequest, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BaseResponse response = playerMerAccountService.succ(merSaleRequest, currentUser);
        return response;
    }


    /**
     * Describes the order chat websocket: the notes give the connection path built from the login
     * token and order id, and the message fields, where sender is 0 for the member and 1 for the
     * merchant. The handler only checks the token and returns the fixed text "ws info". It
     * overloads buySucc by its parameter list.
     */
    @ApiOperation(value = "购买会话ws说明", notes = "连接地址:/player/ws/{登录token}/{订单ID},例:/player/ws/token/1\n" +
            "{\n" +
            "      \"createdAt\":日期,\n" +
            "      \"merName\":\"商户名\",\n" +
            "      \"playerName\":\"会员名\",\n" +
            "      \"sender\":1 0会员 1商户,\n" +
            "      \"content\":\"内容\",\n" +
            "    }", httpMethod = "POST")
    @GetMapping("ws_info")
    public Object buySucc(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        playerService.getCurrentUser(request);
        return "ws info";
    }

    /**
     * Pages the caller's orders as buyer. The query is keyed on the caller's player id, with
     * optional time and status filters taken from the request.
     */
    @ApiOperation(value = "会员交易列表", notes = "我的交易列表\"id\": 5883,\n" +
            "        \"playerName\": \"会员名\",\n" +
            "        \"merName\": \"商户名\",\n" +
            "        \"payName\": \"交易方式\",\n" +
            "        \"orderNo\": \"订单号\",\n" +
            "        \"status\": 1.已下单 2.已付款 3.已出款 4.交易取消,5 超时\n" +
            "        \"money\": 交易金额,\n" +
            "        \"createdAt\": 下单时间,\n" +
            "        \"playerPay\": 付款时间,\n" +
            "        \"merPayout\": 放款时间,\n" +
            "        \"timeoutBuyer\": 买家倒计时,\n" +
            "        \"timeoutSaler\": 卖家倒计时,\n", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "time", value = "1.今日 2.昨天 3.七日 4.10日 5.30日"),
                    @ApiImplicitParam(name = "status", value = "1.已下单 2.已付款 3.已出款 4.交易取消 5.交易超时"),
                    @ApiImplicitParam(name = "pageNo", value = "页码"),
                    @ApiImplicitParam(name = "pageSize", value = "数量")
            }
    )
    @PostMapping("sale/player/order")
    public Object configOrder(MerOrderRequest merOrderRequest,
                              @RequestParam(defaultValue = "1") Integer pageNo,
                              @RequestParam(defaultValue = "20") Integer pageSize, HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BallPlayerFbOrder query = BallPlayerFbOrder.builder()
                .playerId(currentUser.getId())
                .build();
        // Each setter runs only for a supplied value. For example, a request with status 2 and no
        // time sets status alone, and time keeps whatever the builder left. The time codes 1 to 5
        // stand for today, yesterday, 7, 10 and 30 days, as the notes list.
        if (merOrderRequest.getTime() != null) {
            query.setTime(merOrderRequest.getTime());
        }
        if (merOrderRequest.getStatus() != null) {
            query.setStatus(merOrderRequest.getStatus());
        }
        SearchResponse<BallPlayerFbOrder> accounts = playerFbOrderService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(accounts);
    }

    /**
     * Same paged listing for the merchant side. The caller's merchant record keys the query by
     * merchant id instead of player id, so a player sees orders placed against their merchant, not
     * orders they placed.
     */
    @ApiOperation(value = "商户交易列表", notes = "我的交易列表\"id\": 5883,\n" +
            "        \"playerName\": \"会员名\",\n" +
            "        \"merName\": \"商户名\",\n" +
            "        \"payName\": \"交易方式\",\n" +
            "        \"orderNo\": \"订单号\",\n" +
            "        \"status\": 1.已下单 2.已付款 3.已出款 4.交易取消 5.交易超时,\n" +
            "        \"money\": 交易金额,\n" +
            "        \"createdAt\": 下单时间,\n" +
            "        \"playerPay\": 付款时间,\n" +
            "        \"merPayout\": 放款时间,\n" +
            "        \"timeoutBuyer\": 买家倒计时,\n" +
            "        \"timeoutSaler\": 卖家倒计时,\n", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "time", value = "1.今日 2.昨天 3.七日 4.10日 5.30日"),
                    @ApiImplicitParam(name = "status", value = "1.已下单 2.已付款 3.已出款 4.交易取消 5.交易超时"),
                    @ApiImplicitParam(name = "pageNo", value = "页码"),
                    @ApiImplicitParam(name = "pageSize", value = "数量")
            }
    )
    @PostMapping("sale/mer/order")
    public Object configOrderMer(MerOrderRequest merOrderRequest,
                                 @RequestParam(defaultValue = "1") Integer pageNo,
                                 @RequestParam(defaultValue = "20") Integer pageSize, HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        // The merchant is found through the caller's player id, and its id is the one copied into
        // the order query below.
        BallPlayerMer mer = ballPlayerMerService.findByPlayerId(currentUser.getId());
        BallPlayerFbOrder query = BallPlayerFbOrder.builder()
                .merId(mer.getId())
                .build();
        if (merOrderRequest.getTime() != null) {
            query.setTime(merOrderRequest.getTime());
        }
        if (merOrderRequest.getStatus() != null) {
            query.setStatus(merOrderRequest.getStatus());
        }
        SearchResponse<BallPlayerFbOrder> accounts = playerFbOrderService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(accounts);
    }


    /**
     * Loads one order and returns it only to a party of the trade. It adds the chosen pay account
     * and, for buyer or merchant, an unread-message flag.
     */
    @ApiOperation(value = "订单详情", notes = "订单详情\"id\": 5883,\n" +
            "        \"playerName\": \"会员名\",\n" +
            "        \"merName\": \"商户名\",\n" +
            "        \"payName\": \"交易方式\",\n" +
            "        \"orderNo\": \"订单号\",\n" +
            "        \"status\": 1.已下单 2.已付款 3.已出款 4.交易取消 5.交易超时,\n" +
            "        \"money\": 交易金额,\n" +
            "        \"createdAt\": 下单时间,\n" +
            "        \"playerPay\": 付款时间,\n" +
            "        \"merPayout\": 放款时间,\n" +
            "        \"timeoutBuyer\": 买家倒计时,\n" +
            "        \"timeoutSaler\": 卖家倒计时,\n" +
            "        \"unread\": 未读:0.无 1.有,\n", httpMethod = "POST")
    @ApiImplicitParams(
            value = {
                    @ApiImplicitParam(name = "id", value = "ID")
            }
    )
    @PostMapping("sale/order/detail")
    public Object orderDetail(MerSoldoutRequest merSoldoutRequest, HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        BallPlayer currentUser = playerService.getCurrentUser(request);
        BallPlayerFbOrder order = playerFbOrderService.findById(merSoldoutRequest.getId());
        // An unknown id returns a failure with the bare message "error", the same message used
        // when the caller is not a party.
        if (order == null) {
            return BaseResponse.failedWithMsg("error");
        }
        // When a pay method has been chosen, the full account is attached as payType. This lets
        // the buyer see where to pay, and the last ownership check below reads it.
        if (order != null && order.getPayId() != null) {
            BallPlayerPayAccount account = playerMerAccountService.findById(order.getPayId());
            order.setPayType(account);
        }
        // The buyer is matched by the order's player id, and unread messages are counted from the
        // "buy" side.
        if (order != null && order.getPlayerId().equals(currentUser.getId())) {
            int read = playerFbMsgService.findUnread(order, "buy");
            order.setUnread(read);
            return BaseResponse.successWithData(order);
        } else {
            // Otherwise the caller is tested as the player who owns the order's merchant; a match
            // counts unread messages from the "sale" side.
            BallPlayerMer mer = ballPlayerMerService.findById(order.getMerId());
            if (mer.getPlayerId().equals(currentUser.getId())) {
                int read = playerFbMsgService.findUnread(order, "sale");
                order.setUnread(read);
                return BaseResponse.successWithData(order);
            } else {
                // Last, the player who owns the attached pay account may view the order, without
                // an unread count; anyone else gets "error". Example: caller 7, order player 3,
                // merchant owner 9, pay account owner 7 returns the order.
                if (order.getPayType() != null && order.getPayType().getPlayerId().equals(currentUser.getId())) {
                    return BaseResponse.successWithData(order);
                }
                return BaseResponse.failedWithMsg("error");
            }
        }
    }
}
