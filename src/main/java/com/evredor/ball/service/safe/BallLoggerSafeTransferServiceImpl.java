/*
 * Moves money out of a player's safe balance and reports on those moves. editRe sends safe money
 * to another player: it writes a recharge record for the target, debits the sender's safe, logs
 * the transfer and the safe change, then passes the recharge to the recharge service. toBalance
 * debits the safe and credits the player's own balance inside an optimistic-lock retry, then
 * applies deposit-policy discounts through addDepositPolicy. Both check the pay password and take
 * a short per-player Redis lock before touching money. The remaining methods build MyBatis-Plus
 * queries over the transfer table for paging, totals and proxy or operation reports, using the
 * underscore-delimited super_tree ancestor path to select a player's descendants.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallCommissionRecharge;
import com.evredor.ball.bean.dao.BallLoggerRebate;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeTransfer;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.model.RechargeRebateDto;
import com.evredor.ball.bean.dto.req.player.SafeTransferRequest;
import com.evredor.ball.bean.dto.req.player.ToBalanceRequest;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.req.report.ReportOperateRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis3Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatisDto;
import com.evredor.ball.contant.ColumnsContant;
import com.evredor.ball.mapper.BallLoggerSafeTransferMapper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallCommissionRechargeService;
import com.evredor.ball.service.admin.IBallDepositPolicyService;
import com.evredor.ball.service.admin.IBallLoggerRebateService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPlayerServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gets its basic CRUD and paging (save, getById, getOne, list, page, updateById) from MyBatis-Plus
 * ServiceImpl bound to BallLoggerSafeTransferMapper, so every query written here runs against the
 * safe-transfer table.
 */
@Service
public class BallLoggerSafeTransferServiceImpl extends ServiceImpl<BallLoggerSafeTransferMapper, BallLoggerSafeTransfer>
        implements IBallLoggerSafeTransferService {
    private Logger api_log = LoggerFactory.getLogger("API_LOG");
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    BasePlayerService basePlayerService;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    PlayerServiceImpl playerService;

    @Autowired
    IBallPaymentManagementService paymentManagementService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallApiConfigService apiConfigService;

    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallSafeConfigService safeConfigService;

    @Autowired
    IBallSafeChangeService safeChangeService;

    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Autowired
    private IBallLoggerRechargeService loggerRechargeService;
    /**
     * Two injections of the same balance-change service type: toBalance writes through
     * balanceChangeService and addDepositPolicy through ballBalanceChangeService.
     */
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    @Resource
    private IBallBalanceChangeService ballBalanceChangeService;
    @Resource
    private IBallDepositPolicyService depositPolicyService;
    @Resource
    private BallAdminService adminService;
    @Resource
    private IBallLoggerRebateService loggerRebateService;
    @Resource
    private IBallCommissionRechargeService commissionRechargeService;

    /**
     * Admin-side paged search. Each filter is added only when its parameter is non-blank or
     * non-null, so an empty queryParam returns every transfer, newest id first.
     */
    @Override
    public SearchResponse<BallLoggerSafeTransfer> search(BallLoggerSafeTransfer queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerSafeTransfer> response = new SearchResponse<>();
        // pageNo and pageSize go straight into the MyBatis-Plus Page, which numbers pages from 1.
        Page<BallLoggerSafeTransfer> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerSafeTransfer> query = new QueryWrapper<>();
        // A player name that matches nobody adds no player filter at all, so the result is then
        // not narrowed by player rather than being empty.
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            BallPlayer byUsername = basePlayerService.findByUsername(queryParam.getPlayerName());
            if (byUsername != null) {
                query.eq("player_id", byUsername.getId());
            }
        }
        if (!StringUtils.isBlank(queryParam.getAimName())) {
            query.eq("aim_name", queryParam.getAimName());
        }
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }

        // Money bounds arrive in display units: intValue() drops any fraction, and the product
        // with PLAYER_MONEY_UNIT is compared against the stored money_sys. Both bounds are
        // inclusive.
        if (queryParam.getMoneyMin() != null) {
            query.ge("money_sys", queryParam.getMoneyMin().intValue() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        }
        if (queryParam.getMoneyMax() != null) {
            query.le("money_sys", queryParam.getMoneyMax().intValue() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        }

        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // The statisTime setting picks the column the date range applies to: 0 filters on
        // created_at, and any other value filters on updated_at.
        String queryTime = systemConfig.getStatisTime() == 0 ? "created_at" : "updated_at";

        // Dates are parsed as yyyy-MM-dd into epoch milliseconds. A string that fails to parse
        // silently drops that bound instead of failing the request.
        if (!StringUtils.isBlank(queryParam.getBegin())) {
            try {
                long l = TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd");
                query.ge(queryTime, l);
            } catch (ParseException e) {
            }
        }
        if (!StringUtils.isBlank(queryParam.getEnd())) {
            try {
                // End is parsed the same way. The bound below is that day's start plus 86400000
                // ms, so the whole end day is covered, including a record stamped exactly at the
                // following midnight.
                long l = TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd");
                // 结束时间，加1天
                query.le(queryTime, l + 86400000L);
            } catch (ParseException e) {
            }
        }
        query.orderByDesc("id");
        // page() runs both the count query and the row query, and the totals and page count it
        // returns are copied into the response.
        IPage<BallLoggerSafeTransfer> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Player-side search limited to the caller's own transfers, optionally narrowed to one order
     * number.
     */
    @Override
    public SearchResponse<BallLoggerSafeTransfer> search(BallPlayer currPlayer, BallLoggerSafeTransfer queryParam,
                                                         Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerSafeTransfer> response = new SearchResponse<>();
        Page<BallLoggerSafeTransfer> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerSafeTransfer> query = new QueryWrapper<>();

        query.eq("player_id", currPlayer.getId());
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }

        query.orderByDesc("id");
        // Turns off the MyBatis-Plus count query, so totalCount and totalPage stay at zero and the
        // caller gets only the rows of the requested page.
        page.setSearchCount(false);
        IPage<BallLoggerSafeTransfer> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    // 时间条件
    static void searchCaseOnTime(QueryWrapper<BallLoggerSafeTransfer> query, final Integer time, BallSystemConfig systemConfig) {
        // Adds a created_at window for a preset code: 1 is today and 2 is yesterday. Codes 3, 4
        // and 5 reach back 7, 10 and 30 days from today's start, up to today's end. Null or any
        // other code adds no condition. The column is always created_at, whatever config is passed
        // in.
        String statisTime = "created_at";
        if (time != null) {
            switch (time) {
                case 1:
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime());
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                case 2:
                    query.ge(statisTime, TimeUtil.getBeginDayOfYesterday().getTime());
                    query.le(statisTime, TimeUtil.getEndDayOfYesterday().getTime());
                    break;
                case 3:
                    // Today's start minus 604800000 ms (7 days), so the window spans the seven
                    // previous days plus today: eight calendar days in all.
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 604800000L);
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                case 4:
                    // 864000000 ms is 10 days, so the window covers eleven calendar days including
                    // today.
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 864000000L);
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                case 5:
                    // 2592000000 ms is 30 days, so the window covers thirty-one calendar days
                    // including today.
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 2592000000L);
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public BallLoggerSafeTransfer insert(BallLoggerSafeTransfer loggerBet) {
        // MyBatis-Plus writes the generated key back into the passed entity, which is returned so
        // callers can read its id.
        this.save(loggerBet);
        return loggerBet;
    }

    @Override
    public BallLoggerSafeTransfer findById(Long id) {
        return this.getById(id);
    }

    @Override
    public BallLoggerSafeTransfer findByOrderId(String orderNo) {
        // Expects at most one row per order number. Returns null when no transfer carries this
        // number.
        QueryWrapper queryWrapper = new QueryWrapper<BallLoggerSafeTransfer>();
        queryWrapper.eq("order_no", orderNo);
        return this.getOne(queryWrapper);
    }

    @Override
    public boolean edit(BallLoggerSafeTransfer loggerRecharge) {
        return this.updateById(loggerRecharge);
    }

    /**
     * Transfers money from the caller's safe to another player. Every check returns a 103 failure
     * before any write: self-transfer, unknown target, unset or wrong pay password, the
     * descendant-only rule, a non-positive amount, missing payment setup, amount range, throttle
     * and safe balance. The writes that follow share one transaction that rolls back on any
     * exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_UNCOMMITTED)
    public BaseResponse editRe(BallPlayer currentUser, SafeTransferRequest loggerSafeTransfer) throws ParseException, ToBalanceNotEnoughException {

        // Self-transfer is rejected twice: here by a case-insensitive name match, and again below
        // by id once the target player is loaded.
        if (currentUser.getUsername().equalsIgnoreCase(loggerSafeTransfer.getAimName())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","cannotTransferToSelf"));
        }

        // The target is looked up by name, so an unknown name fails before any password or money
        // check.
        BallPlayer player = basePlayerService.findByUsername(loggerSafeTransfer.getAimName());
        if (player == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","usernameNotExist"));
        } else {
            if (currentUser.getId().equals(player.getId())) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","cannotTransferToSelf"));
            }
        }

        if (StringUtils.isBlank(currentUser.getPayPassword())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("payPwd","originNotSet"));
        }
        // The stored pay password is an MD5 digest, so the submitted plain value is hashed with
        // the same PasswordUtil before the comparison.
        if (!currentUser.getPayPassword().equals(PasswordUtil.genPasswordMd5(loggerSafeTransfer.getPayPwd()))) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("payPwd","payPwdError"));
        }
        BallSafeConfig one = safeConfigService.findOne();
        // When the safe config's toAll is 0, the target must sit under the caller in the tree: its
        // super_tree has to contain the caller's path plus the caller's id. For example, caller id
        // 7 with super_tree "_" gives "_7_", which "_7_12_" contains, so that grandchild passes.
        if (one.getToAll() == 0
                && !player.getSuperTree().contains(currentUser.getSuperTree() + currentUser.getId() + "_")) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","onlyToSub"));
        }
        if (loggerSafeTransfer.getMoney() <= 0) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("money","moneyMustThanZero"));
        }
        // The payment entry of type 30 supplies the name, pay type, rate and optional amount range
        // used for the recharge record.
        BallPaymentManagement paymentManagement = paymentManagementService.findByType(30);
        if (paymentManagement == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","payNotExist"));
        }
        if (!StringUtils.isBlank(paymentManagement.getMinMax())) {
            // minMax is read as "min-max" in display units, with both ends inclusive, so "10-500"
            // accepts 10 through 500. A string without a dash, or with non-numeric parts, throws
            // out of the method.
            String[] split = paymentManagement.getMinMax().split("-");
            Long min = Long.parseLong(split[0]);
            Long max = Long.parseLong(split[1]);

            if (loggerSafeTransfer.getMoney() < min || loggerSafeTransfer.getMoney() > max) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","payMoneyTooMinOrMax"));
            }
        }
        // Per-player throttle in Redis. A getExpire result of -1 or more is taken to mean the key
        // already exists, and the request is refused. A key with no expiry (-1) is first given an
        // expiry of 10, so it cannot block transfers indefinitely.
        String key = "player_safe_transfer:" + currentUser.getId();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 10);
            }
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","transferTooFast"));
        }

        // When the key was absent, incr creates it, and the returned count separates concurrent
        // requests: the one that sees 1 proceeds, and any that sees more is refused. The expiry is
        // set again so the key clears itself.
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 10);
        if (incr > 1) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","transferTooFast"));
        }

        // Converts the display amount to stored units: money = amount × PLAYER_MONEY_UNIT,
        // truncated to long by longValue().
        Double moneySysd = BigDecimalUtil.mul(loggerSafeTransfer.getMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
        long money = moneySysd.longValue();
        // The sender is expected to already have a safe row, whose money is held in stored units.
        BallPlayerSafe byPlayerId = playerSafeService.findByPlayerId(currentUser.getId());
        // The sender's safe must hold the full unconverted amount. The rate below reduces only
        // what the target is credited.
        if (byPlayerId.getMoney() < money) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }
        // Applies the payment entry's rate, kept as a decimal string, to get the credited amount.
        // With rate "0.98" and money 10000, moneySys is 9800; any fraction is truncated.
        Double moneyd = BigDecimalUtil.mul(money, Double.parseDouble(paymentManagement.getRate()));
        long moneySys = moneyd.longValue();
        // The recharge record belongs to the target player and starts with status 2 and no
        // discount. money and moneyReal hold the pre-rate amount, and moneySys the rated one. The
        // TRAS order number is reused by the transfer and safe-change records so all three can be
        // matched.
        BallLoggerRecharge save = BallLoggerRecharge.builder()
                .playerId(player.getId())
                .accountType(player.getAccountType())
                .username(player.getUsername())
                .userId(player.getUserId())
                .superTree(player.getSuperTree())
                .step(player.getVipRank())
                .moneySys(moneySys)
                .payName(paymentManagement.getName()).type(paymentManagement.getPayTypeOnff())
                .payId(paymentManagement.getId()).status(2)
                .money(money)
                .moneyReal(money)
                .moneyDiscount(0L)
                .orderNo("TRAS" + loggerWithdrawalService.getDayOrderNo())
                .createdAt(System.currentTimeMillis())
                .updatedAt(System.currentTimeMillis())
                .build();

        // Fills ancestor names from the target's super_tree. For "_7_12_", split gives ["", "7",
        // "12"], so player 7 becomes topUsername and player 12 firstUsername. With a single
        // ancestor, "_7_", both names come from player 7. The trees "0" and "_" have no ancestors
        // and are skipped.
        String superTree = player.getSuperTree();
        if(!superTree.equals("0") && !superTree.equals("_")){
            String[] split = superTree.split("_");
            BallPlayer superPlayer = basePlayerService.findById(Long.parseLong(split[1]));
            save.setTopUsername(superPlayer.getUsername());
            if (split.length == 2) {
                save.setFirstUsername(superPlayer.getUsername());
            } else if (split.length > 2) {
                BallPlayer firstPlayer = basePlayerService.findById(Long.parseLong(split[2]));
                save.setFirstUsername(firstPlayer.getUsername());
            }
        }

        BallLoggerRecharge insert = loggerRechargeService.insert(save);
        // The sender's safe is debited only after the recharge row received an id. edit is given a
        // negative delta rather than a new balance.
        if (insert.getId() > 0) {
            BallPlayerSafe edit = BallPlayerSafe.builder()
                    .money(-money)
                    .build();
            edit.setPlayerId(currentUser.getId());
            BallPlayerSafe edited = playerSafeService.edit(edit);

            // The transfer log is keyed by the sender and stores the rated amount moneySys, not
            // the amount taken from the safe.
            BallLoggerSafeTransfer safeTransfer = BallLoggerSafeTransfer.builder()
                    .aimName(loggerSafeTransfer.getAimName())
                    .money(moneySys)
                    .orderNo(save.getOrderNo())
                    .playerId(currentUser.getId())
                    .playerName(currentUser.getUsername())
                    .step(currentUser.getVipRank())
                    .superTree(currentUser.getSuperTree())
                    .build();
            safeTransfer.setCreatedAt(System.currentTimeMillis());
            this.insert(safeTransfer);

            // The safe change record rebuilds the balance before the debit as the edited balance
            // plus money. It therefore relies on edit returning the balance after the delta was
            // applied.
            safeChangeService.insert(BallSafeChange.builder()
                    .initMoney(edited.getMoney() + money)
                    .changeMoney(-money)
                    .dnedMoney(edited.getMoney())
                    .createdAt(System.currentTimeMillis())
                    .changeType(2)
                    .orderNo(save.getOrderNo())
                    .playerId(currentUser.getId())
                    .playerName(currentUser.getUsername())
                    .step(currentUser.getVipRank())
                    .superTree(currentUser.getSuperTree())
                    .remark(safeTransfer.getAimName())
                    .build());
            // moneyParam carries moneySys converted back to display units as text, before the
            // recharge service's editRe processes the target's recharge record.
            insert.setMoneyParam(String.valueOf(BigDecimalUtil.div(moneySys, BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())));
            loggerRechargeService.editRe(insert, null);
        }

        return BaseResponse.successWithMsg("ok");
    }

    /**
     * Moves money from the caller's safe into the caller's own balance and treats it as a top-up:
     * it updates the top-up statistics and applies deposit-policy discounts. It uses the same pay
     * password, amount and throttle checks as editRe.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_UNCOMMITTED)
    public BaseResponse toBalance(BallPlayer currentUser, ToBalanceRequest param) throws ToBalanceNotEnoughException {

        if (StringUtils.isBlank(currentUser.getPayPassword())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("payPwd","originNotSet"));
        }
        if (!currentUser.getPayPassword().equals(PasswordUtil.genPasswordMd5(param.getPayPwd()))) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("payPwd","payPwdError"));
        }
        if (param.getMoney() <= 0) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("money","moneyMustThanZero"));
        }

        // This key differs from the transfer throttle key, so a safe-to-balance move and a
        // transfer to another player are throttled independently.
        String key = "player_safe_to_balance:" + currentUser.getId().toString();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                redisUtil.expire(key, 10);
            }
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","toBalanceTooFast"));
        }
        long incr = redisUtil.incr(key, 1);
        redisUtil.expire(key, 10);
        if (incr > 1) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","toBalanceTooFast"));
        }
        BallPlayerSafe safe = playerSafeService.findByPlayerId(currentUser.getId());
        // Converts to stored units. For example, an amount of 5 becomes 5 × PLAYER_MONEY_UNIT,
        // truncated to long.
        Double money = param.getMoney().doubleValue();
        Double moneyd = BigDecimalUtil.mul(money, BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
        Long moneySys = moneyd.longValue();
        if (moneySys > safe.getMoney()) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }
        // One BATO order number ties together the balance change and safe change records of this
        // move.
        String dayOrderNo = "BATO" + loggerWithdrawalService.getDayOrderNo();

        BallPlayerSafe editSafe = BallPlayerSafe.builder()
                .playerId(safe.getPlayerId())
                .money(-moneySys)
                .build();
        // The safe is debited once, before the retry loop, so a retried balance update never
        // debits it a second time.
        BallPlayerSafe edited = playerSafeService.edit(editSafe);
        boolean isFirst=false,isSecond = false;
        // Optimistic-lock loop. The update carries the version read with currentUser. When
        // editAndClearCache reports failure, the player is reloaded bypassing the cache and the
        // update is rebuilt from the fresh values. The loop ends only through the success return
        // or an exception.
        while (true) {
            BallPlayer editUser = BallPlayer.builder().balance(currentUser.getBalance() + moneySys)
                    .version(currentUser.getVersion())
                    .cumulativeTopUp((currentUser.getCumulativeTopUp() == null ? 0L
                            : currentUser.getCumulativeTopUp()) + moneySys)
                    .onLineTopUp((currentUser.getOnLineTopUp() == null ? 0L : currentUser.getOnLineTopUp()) + moneySys)
                    .build();
            // When the first top-up slot is null or zero, this move is recorded as the first
            // top-up; otherwise a zero second slot takes it. isFirst and isSecond steer which
            // discounts findDiscount returns.
            if (currentUser.getFirstTopUp() == null || currentUser.getFirstTopUp() == 0) {
                editUser.setFirstTopUp(moneySys);
                editUser.setFirstTopUpTime(System.currentTimeMillis());
                isFirst = true;
            } else if (currentUser.getSecondTopUp() == 0) {
                editUser.setSecondTopUp(moneySys);
                editUser.setSecondTopUpTime(System.currentTimeMillis());
                isSecond = true;
            }
            // maxTopUp is raised to this amount when it is unset, zero or smaller. topUpTimes
            // starts at 1 when it is null.
            if (currentUser.getMaxTopUp() == null || currentUser.getMaxTopUp() == 0) {
                editUser.setMaxTopUp(moneySys);
            } else if (currentUser.getMaxTopUp() < moneySys) {
                editUser.setMaxTopUp(moneySys);
            }
            editUser.setTopUpTimes(currentUser.getTopUpTimes() == null ? 1 : currentUser.getTopUpTimes() + 1);
            editUser.setId(currentUser.getId());
            boolean b = basePlayerService.editAndClearCache(editUser, currentUser);
            if (b) {
                // The balance before and after is computed from the same currentUser snapshot the
                // successful versioned update was based on.
                BallBalanceChange save = BallBalanceChange.builder()
                        .playerId(currentUser.getId()).accountType(currentUser.getAccountType())
                        .userId(currentUser.getUserId())
                        .parentId(currentUser.getSuperiorId())
                        .username(currentUser.getUsername())
                        .superTree(currentUser.getSuperTree())
                        .createdAt(System.currentTimeMillis())
                        .changeMoney(moneySys)
                        .initMoney(currentUser.getBalance())
                        .dnedMoney(currentUser.getBalance() + moneySys)
                        .balanceChangeType(34)
                        .remark("")
                        .orderNo(dayOrderNo).build();
                balanceChangeService.insert(save);
                // Keeps the in-memory user in step with the database for the discount calls that
                // follow.
                currentUser.setBalance(editUser.getBalance());

                safeChangeService.insert(BallSafeChange.builder()
                        .initMoney(edited.getMoney() + moneySys)
                        .changeMoney(-moneySys)
                        .dnedMoney(edited.getMoney())
                        .createdAt(System.currentTimeMillis())
                        .changeType(4)
                        .orderNo(dayOrderNo)
                        .playerId(currentUser.getId())
                        .playerName(currentUser.getUsername())
                        .step(currentUser.getVipRank())
                        .superTree(currentUser.getSuperTree())
                        .build());
                // An existing rebate of type 0 for this player marks the player as already rebated
                // for findDiscount. A rebate whose from-name is this player sets moneyMin for the
                // commission recharge below: 1 when none exists, 0 otherwise.
                BallLoggerRebate one = loggerRebateService.findByType(currentUser.getId(), 0);

                BallLoggerRebate fromName = loggerRebateService.findByFromName(currentUser.getUsername());
                BallPaymentManagement paymentManagement = paymentManagementService.findByType(30);
                boolean rebated = one != null;
                List<RechargeRebateDto> discount_temp = depositPolicyService.findDiscount(isFirst, moneySys, isSecond, paymentManagement, currentUser,rebated);

                //创建充值成功,获取充值后的打码量信息&充值成功后人工存款给钱
                BallCommissionRecharge commissionRecharge = commissionRechargeService.findOne();

                // Each discount item is sized by rechargeDiscount, then paid or logged through
                // addDepositPolicy. Policy type 0 uses balance change type 28 and, when the
                // commission model type is 1, also goes through playerRecharge with a recharge
                // built from this order. Types 8 and 4 use change type 27. Other types are
                // ignored.
                for (RechargeRebateDto item : discount_temp) {
			        if (item.getDepositPolicyType() == 0) {
			            BallPlayerServiceImpl.rechargeDiscount(moneySys, item);
			            addDepositPolicy(item, currentUser, moneySys, paymentManagement, 28);

			            if (commissionRecharge.getModelType() ==1) {
			                playerService.playerRecharge(BallLoggerRecharge.builder().moneySys(moneySys).moneyReal(moneySys).playerId(currentUser.getId())
			                        .moneyParam(editUser.getCumulativeTopUp().toString())
			                        .payId(paymentManagement.getId()).orderNo(dayOrderNo).type(1)
			                        .updatedAt(System.currentTimeMillis()).moneyMin(fromName == null ? 1 : 0).build(), commissionRecharge);
			            }
			        }
					// 考虑退水
					if (item.getDepositPolicyType() == 8 || item.getDepositPolicyType() == 4) {
			            BallPlayerServiceImpl.rechargeDiscount(moneySys, item);
			            addDepositPolicy(item, currentUser, moneySys, paymentManagement, 27);
					}
				}

			return BaseResponse.successWithMsg("ok");
			}
			// 执行中，被修改了
			currentUser = basePlayerService.findByIdNoCache(currentUser.getId());
        }

    }

    /**
     * Settles one discount item, either at once into the player's balance or as a pending rebate
     * record. Automatic settlement applies when the top player's admin has autoBack1 set to 1 and
     * the discount is within autoBack1Min display units. Otherwise the item's own autoSettlement
     * flag decides.
     */
    public void addDepositPolicy(RechargeRebateDto rebate, BallPlayer player, Long moneyReal, BallPaymentManagement paymentManagement, int changeType) {

        boolean auto = false;
        // Any failure while looking up the top player or admin is swallowed. That leaves auto
        // false, so the item's own flag decides.
        try {
            Long topId = player.getTopId();
            BallPlayer topUser = basePlayerService.findById(topId);//基础信息先都由最上级管理
            BallAdmin topAdmin = adminService.findByPlayer(topUser.getUsername());
			// Example of the limit: an autoBack1Min of 50 allows automatic payout of discounts up
			// to 50 × PLAYER_MONEY_UNIT stored units.
			if (topAdmin != null && topAdmin.getAutoBack1() == 1
					&& rebate.getDiscount() <= topAdmin.getAutoBack1Min() * BigDecimalUtil.PLAYER_MONEY_UNIT) {
                auto = true;
            }
        } catch (Exception ignored) {
        }
        if(!auto){
            auto = rebate.isAutoSettlement();
        }
        if (auto) {
            // Reloads the player so the version and balance are current. Each time the versioned
            // update fails, the player is reloaded without the cache and the credit is retried.
            player = basePlayerService.findById(player.getId());
            while (true) {
                BallPlayer rebateEdit = BallPlayer.builder()
                        .version(player.getVersion())
                        .balance(player.getBalance() + rebate.getDiscount())
                        .build();
                rebateEdit.setId(player.getId());
                boolean b1 = basePlayerService.editAndClearCache(rebateEdit, player);
                if (b1) {
                    BallBalanceChange saveChangeDiscount = BallBalanceChange.builder()
                            .playerId(player.getId()).accountType(player.getAccountType()).userId(player.getUserId())
                            .parentId(player.getSuperiorId()).username(player.getUsername())
                            .superTree(player.getSuperTree())
                            .initMoney(player.getBalance())
                            .changeMoney(rebate.getDiscount())
                            .dnedMoney(player.getBalance() + rebate.getDiscount())
                            .createdAt(System.currentTimeMillis())
                            .balanceChangeType(changeType)
                            .orderNo("--").build();
                    ballBalanceChangeService.insert(saveChangeDiscount);
                    // The settled rebate is stored with status 2 and operUser "sys", and the
                    // player is notified through sendPlayerChat. Its createdAt matches the balance
                    // change record. Only the pending path below fills in ancestor names.
                    BallLoggerRebate insert1 = BallLoggerRebate.builder()
                            .accountType(player.getAccountType())
                            .playerId(player.getId())
                            .playerName(player.getUsername())
                            .money(rebate.getDiscount())
                            .moneyReal(moneyReal)
                            .payTypeOnff(paymentManagement.getPayTypeOnff())
                            .payType(paymentManagement.getPayType())
                            .rateUsdt(paymentManagement.getRate())
                            .payId(rebate.getPayId())
                            .moneyUsdt(moneyReal)
                            .rate(rebate.getRate().toString())
                            .fixed(rebate.getFixed())
                            .status(2)
                            .operUser("sys")
                            .orderNo("--")
                            .superTree(player.getSuperTree())
                            .step(player.getVipRank())
                            .type(rebate.getDepositPolicyType())
                            .build();
                    insert1.setCreatedAt(saveChangeDiscount.getCreatedAt());
                    loggerRebateService.insert(insert1);
                    loggerRebateService.sendPlayerChat(insert1, player);
                    return;
                }
                // 执行中，被修改了
                player = basePlayerService.findByIdNoCache(player.getId());
            }
        }
        // Without automatic settlement, the discount is only logged as a status 1 rebate; the
        // player's balance is not touched here.
        BallLoggerRebate insert = BallLoggerRebate.builder()
                .accountType(player.getAccountType())
                .playerId(player.getId())
                .playerName(player.getUsername())
                .money(rebate.getDiscount())
                .moneyReal(moneyReal)
                .rate(rebate.getRate().toString())
                .fixed(rebate.getFixed())
                .payType(paymentManagement.getPayType())
                .payId(rebate.getPayId())
                .status(1)
                .orderNo("--")
                .superTree(player.getSuperTree())
                .step(player.getVipRank())
                .type(rebate.getDepositPolicyType())
                .rateUsdt(paymentManagement.getRate())
                .payTypeOnff(paymentManagement.getPayTypeOnff()).build();
        insert.setMoneyUsdt(moneyReal);
        insert.setCreatedAt(System.currentTimeMillis());
        // Ancestor names are set before the insert so they are saved with the record.
        editRebateLoggerProxy(insert, player);
        loggerRebateService.insert(insert);
    }

    /**
     * Same ancestor lookup as in editRe. Here, failures such as a missing ancestor or a
     * non-numeric path segment are printed and leave the names unset instead of aborting the
     * settlement.
     */
    private void editRebateLoggerProxy(BallLoggerRebate insert, BallPlayer finalPlayer1) {
        String superTree = finalPlayer1.getSuperTree();
        if(superTree.equals("0") || superTree.equals("_")){
            return;
        }
        String[] split = superTree.split("_");

        try {
            BallPlayer superPlayer = basePlayerService.findById(Long.parseLong(split[1]));
            insert.setTopUsername(superPlayer.getUsername());
            if (split.length == 2) {
                insert.setFirstUsername(superPlayer.getUsername());

            } else if (split.length > 2) {
                BallPlayer firstPlayer = basePlayerService.findById(Long.parseLong(split[2]));
                insert.setFirstUsername(firstPlayer.getUsername());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Long statisTotal() {
        QueryWrapper queryWrapper = new QueryWrapper<BallLoggerSafeTransfer>();
        // Aliases the SUM as money so MyBatis-Plus maps the total into the entity's money field. A
        // null row yields 0.
        queryWrapper.select("sum(money) money");
        BallLoggerSafeTransfer one = this.getOne(queryWrapper);
        return one == null ? 0 : one.getMoney();
    }

    @Override
    public BallLoggerSafeTransfer statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig) {
        QueryWrapper queryWrapper = new QueryWrapper<BallLoggerSafeTransfer>();
        // Aggregates are aliased onto entity columns: money holds the summed amount, player_id the
        // number of distinct target names, and id the number of rows. All three are read back from
        // the single returned entity.
        queryWrapper.select("sum(money) as money,count(distinct aim_name) as player_id,count(id) as id");

        BallPlayerServiceImpl.queryByTime(queryWrapper, reportDataRequest.getTime().intValue(), reportDataRequest.getBegin(),
                reportDataRequest.getEnd(), ColumnsContant.CREATED_AT, systemConfig);
        BallPlayer player = null;
        // userId takes priority over username. When neither finds a player, the totals cover every
        // transfer in the time window.
        if (reportDataRequest.getUserId() != null) {
            player = basePlayerService.findByUserId(reportDataRequest.getUserId());
        } else if (!StringUtils.isBlank(reportDataRequest.getUsername())) {
            player = basePlayerService.findByUsername(reportDataRequest.getUsername());
        }
        if (player != null) {
            // Prefix match on the descendant path. The backslash escapes the underscore, which
            // LIKE would otherwise treat as a single-character wildcard.
            queryWrapper.likeRight("super_tree",player.getSuperTree()+player.getId()+"\\_");
        }
        BallLoggerSafeTransfer list = this.getOne(queryWrapper);

        return list;
    }


    /**
     * Builds the proxy report filter over the proxy's descendants. A non-zero lastId keeps only
     * later ids, so search() can page by key. self 1 also includes the proxy's own rows. A level
     * caps step at the proxy's vipRank plus level: vipRank 2 with level 1 keeps step 3 and below.
     */
    private QueryWrapper<BallLoggerSafeTransfer> createQuery(BallProxyLogger queryParam, BallPlayer proxyUser, long lastId) {
        QueryWrapper<BallLoggerSafeTransfer> query = new QueryWrapper<>();
        if(lastId!=0){
            query.gt("id",lastId);
        }
        if (queryParam.getLevel() == null) {
            if (queryParam.getSelf() == 1) {
                query.and(wrapper -> wrapper
                        .eq("player_id", proxyUser.getId())
                        .or().likeRight("super_tree", proxyUser.getSuperTree() + proxyUser.getId() + "\\_")
                );
            } else {
                query.likeRight("super_tree", proxyUser.getSuperTree() + proxyUser.getId() + "\\_");
            }
        } else {
            String regx = proxyUser.getSuperTree() + proxyUser.getId() + "\\_";
            if (queryParam.getSelf() == 1) {
                query.and(wrapper -> wrapper
                        .eq("player_id", proxyUser.getId())
                        .or().likeRight("super_tree", regx)
                );
                query.le("step", proxyUser.getVipRank() + queryParam.getLevel());
            } else {
                query.likeRight("super_tree", regx);
                query.le("step", proxyUser.getVipRank() + queryParam.getLevel());
            }
        }
        // Begin and end are exclusive here: created_at must fall after the begin day's midnight
        // and before the midnight following the end day. Unparseable dates print a trace and add
        // no bound.
        if (!StringUtils.isEmpty(queryParam.getBegin())) {
            try {
                query.gt(ColumnsContant.CREATED_AT, TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!StringUtils.isEmpty(queryParam.getEnd())) {
            try {
                query.lt(ColumnsContant.CREATED_AT, TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd")+86400000L);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return query;
    }

    @Override
    public void search(BallProxyLogger queryParam, List<Long> ids, ProxyStatisDto statisDto1, Map<Long, ProxyStatisDto> list2Map, BallPlayer proxyUser, BallSystemConfig systemConfig) {
        // Walks all matching transfers in ascending-id batches of 2000. Each next query starts
        // after the last id seen, until a batch comes back empty.
        long lastId = 0;
        while (true) {
            QueryWrapper<BallLoggerSafeTransfer> query = createQuery(queryParam, proxyUser, lastId);
            query.orderByAsc("id");
            query.last("limit 2000");
            List<BallLoggerSafeTransfer> records = this.list(query);
            // A batch whose first entry is null also ends the walk.
            if (records == null || records.isEmpty() || records.get(0) == null) {
                break;
            }
            for (BallLoggerSafeTransfer item : records) {
                lastId = item.getId();
                // With proxyLine 0, a transfer counts only toward its own player's entry in
                // list2Map. The overall total grows only when that player is in the map.
                if (queryParam.getProxyLine() == 0) {
                    ProxyStatisDto proxyStatisDto = list2Map.get(item.getPlayerId());
                    if (proxyStatisDto != null) {
                        statisDto1.setTransferMoney(statisDto1.getTransferMoney() + item.getMoney());
                        proxyStatisDto.setTransferMoney(proxyStatisDto.getTransferMoney() + item.getMoney());
                    }
                } else {
                    // Otherwise, the transfer counts toward every ancestor on its path and toward
                    // its own player, for whichever are in list2Map. For super_tree "_3_7_" and
                    // player 9, the candidates are 3, 7 and 9, with the leading blank skipped. The
                    // overall total rises once per transfer, however many entries match.
                    String superTree = item.getSuperTree();
                    String[] split = superTree.split("_");
                    List<String> strings = new ArrayList<>(Arrays.asList(split));
                    strings.add(item.getPlayerId().toString());
                    boolean added = false;
                    for (String sitem : strings) {
                        if (StringUtils.isBlank(sitem)) {
                            continue;
                        }
                        ProxyStatisDto proxyStatisDto = list2Map.get(Long.parseLong(sitem));
                        if (proxyStatisDto == null) {
                            continue;
                        }
                        if (!added) {
                            statisDto1.setTransferMoney(statisDto1.getTransferMoney() + item.getMoney());
                            added = true;
                        }
                        proxyStatisDto.setTransferMoney(proxyStatisDto.getTransferMoney() + item.getMoney());
                    }
                }
                // 自己
                if (item.getPlayerId().equals(proxyUser.getId())) {
                    // A transfer made by the proxy itself is added to the overall total here as
                    // well, on top of any addition above.
                    statisDto1.setTransferMoney(statisDto1.getTransferMoney() + item.getMoney());
                }
            }
        }
    }


    /**
     * An id of -1 means no lower id bound, and null ids means no player list. With a username and
     * no treeType, rows are limited to that player. treeType 1 keeps rows whose super_tree equals
     * the player's path plus id (direct children); treeType 2 keeps every descendant through an
     * escaped prefix match. A username that matches nobody adds no condition.
     */
    private QueryWrapper createStatisOperateQuery(ReportOperateRequest reportOperateRequest, long id, List<Long> ids) {
        QueryWrapper query = new QueryWrapper<BallLoggerSafeTransfer>();
        if (id != -1) {
            query.ge("id", id);
        }
        if (ids != null) {
            query.in("player_id", ids);
        }
        BallPlayer playerTree = null;
        if (!StringUtils.isBlank(reportOperateRequest.getUsername())) {
            if (reportOperateRequest.getTreeType() == null) {
                BallPlayer player = basePlayerService.findByUsername(reportOperateRequest.getUsername());
                if (player != null) {
                    query.eq("player_id", player.getId());
                }
            } else {
                playerTree = basePlayerService.findByUsername(reportOperateRequest.getUsername());
            }
        }

        // 条件树
        if (reportOperateRequest.getTreeType() != null && playerTree != null) {
            if (reportOperateRequest.getTreeType() == 1) {
                query.eq("super_tree", playerTree.getSuperTree() + playerTree.getId() + "_");
            } else if (reportOperateRequest.getTreeType() == 2) {
                query.likeRight("super_tree", playerTree.getSuperTree() + playerTree.getId() + "\\_");
            }
        }
        // The system config is loaded only when a time preset is given; queryByTime then applies
        // the preset to created_at.
        if (reportOperateRequest.getTime() != null) {
            BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
            BallPlayerServiceImpl.queryByTime(query, reportOperateRequest.getTime().intValue(), reportOperateRequest.getBegin(), reportOperateRequest.getEnd(),
                    ColumnsContant.CREATED_AT, systemConfig);
        }
        return query;
    }

    @Override
    public void statisOperate(List<BallBalanceChange> records, ReportOperateRequest reportOperateRequest) {
        // A first limit-1 query with the same filters finds one matching row. Its id becomes an
        // inclusive lower bound for the grouped query, or 0 when nothing matched.
        QueryWrapper queryOne = createStatisOperateQuery(reportOperateRequest, -1, null);
        queryOne.last("limit 1");
        BallLoggerSafeTransfer one = this.getOne(queryOne);
        if (one == null) {
            one = new BallLoggerSafeTransfer();
            one.setId(0L);
        } else if (one.getId() == null) {
            one.setId(0L);
        }
        List<Long> ids = new ArrayList<>();
        // Indexes the records by player. When several records share a player, the last one
        // receives the total.
        Map<Long, BallBalanceChange> map = new HashMap<>();
        for (BallBalanceChange item : records) {
            ids.add(item.getPlayerId());
            map.put(item.getPlayerId(), item);
        }
        QueryWrapper query = createStatisOperateQuery(reportOperateRequest, one.getId(), ids);
        // Sums money per player over the listed players. Each grouped row belongs to a player in
        // ids, so the map lookup below finds the record that receives the sum.
        query.select("sum(money) money,player_id");
        query.groupBy("player_id");
        List<BallLoggerSafeTransfer> list = this.list(query);
        for (BallLoggerSafeTransfer item : list) {
            BallBalanceChange ballBalanceChange = map.get(item.getPlayerId());
            ballBalanceChange.setSafeTransfer(item.getMoney());
        }
    }

    @Override
    public void statisTotal(BallProxyLogger queryParam, BallSystemConfig systemConfig, ProxyStatis3Dto data, ProxyStatis3Dto total) {
        QueryWrapper queryWrapper = new QueryWrapper<BallLoggerSafeTransfer>();
        // Counts distinct players and rows with status 3 under time preset 7 on updated_at,
        // optionally limited to a player's descendants.
        queryWrapper.select("count(distinct player_id) as player_id,count(id) as id");

        queryWrapper.eq("status", 3);

        BallPlayerServiceImpl.queryByTime(queryWrapper, 7, queryParam.getBegin(), queryParam.getEnd(),
                ColumnsContant.UPDATED_AT, systemConfig);
        BallPlayer player = null;
        if (queryParam.getPlayerId() != null) {
            player = basePlayerService.findById(queryParam.getPlayerId());
        } else if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            player = basePlayerService.findByUsername(queryParam.getPlayerName());
        }
        if (player != null) {
            queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        }
        BallLoggerSafeTransfer list = this.getOne(queryWrapper);
        // The distinct-player count comes back in the player_id field and is added to
        // rechargeCount of both data and total.
        data.setRechargeCount(data.getRechargeCount() + list.getPlayerId().intValue());
        total.setRechargeCount(total.getRechargeCount() + list.getPlayerId().intValue());
    }
}
