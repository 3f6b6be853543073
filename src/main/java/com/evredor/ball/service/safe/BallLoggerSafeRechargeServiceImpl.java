/*
 * Manages safe-recharge order records: admin and player searches, confirmation of a pending order,
 * and aggregate figures for reports and proxy trees. editRe is the write path. It blocks repeat
 * calls with a Redis key, turns the submitted amount into system units, and hands off to recharge
 * or recharge2. Those methods mark the order status 3, credit the player's BallPlayerSafe balance
 * and write BallSafeChange rows. editRe then feeds recharge statistics and the player and group
 * reports, and queues a notification on a thread pool. The statistics queries read status 3 rows
 * and match descendants with the super_tree prefix superTree + id + "_", and the batch scans page
 * by ascending id, 2000 rows at a time.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.model.SafeRewardConfigDto;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.req.report.ReportOperateRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis2Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis3Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatisDto;
import com.evredor.ball.contant.ColumnsContant;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallLoggerSafeRechargeMapper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPlayerServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BallLoggerSafeRechargeServiceImpl
        extends ServiceImpl<BallLoggerSafeRechargeMapper, BallLoggerSafeRecharge> implements IBallLoggerSafeRechargeService {
    /**
     * Logger named "API_LOG", used for the amount-validation and failure lines written while
     * confirming orders.
     */
    private Logger adminLog = LoggerFactory.getLogger("API_LOG");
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
    private BallAdminService adminService;
    @Autowired
    private IBallPlayerReportService ballPlayerReportService;
    @Autowired
    private IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Autowired
    private IBallRechargeStatisService rechargeStatisService;

    /**
     * Admin search. Each filter is added only when its parameter is present, and the results are
     * newest first by id.
     */
    @Override
    public SearchResponse<BallLoggerSafeRecharge> search(BallLoggerSafeRecharge queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerSafeRecharge> response = new SearchResponse<>();
        Page<BallLoggerSafeRecharge> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerSafeRecharge> query = new QueryWrapper<>();
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            // An unknown player name adds no player condition, so the search then covers all
            // players instead of returning nothing.
            BallPlayer byUsername = basePlayerService.findByUsername(queryParam.getPlayerName());
            if (byUsername != null) {
                query.eq("player_id", byUsername.getId());
            }
        }
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }
        if (queryParam.getStatus() != null) {
            query.eq("status", queryParam.getStatus());
        }
        if (queryParam.getMoneyMin() != null) {
            // moneyMin and moneyMax are in display units and money_sys is in system units, so the
            // bound is scaled: a min of 10 becomes 10 * PLAYER_MONEY_UNIT.
            query.ge("money_sys", queryParam.getMoneyMin() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        }
        if (queryParam.getMoneyMax() != null) {
            query.le("money_sys", queryParam.getMoneyMax() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        }
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // The date filter uses created_at when statisTime is 0 and updated_at for any other value,
        // so it matches the column the reports are configured to use.
        String queryTime = systemConfig.getStatisTime() == 0 ? "created_at" : "updated_at";
        if (!StringUtils.isBlank(queryParam.getBegin())) {
            try {
                long l = TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd");
                query.ge(queryTime, l);
            } catch (ParseException e) {
            }
        }
        if (!StringUtils.isBlank(queryParam.getEnd())) {
            try {
                long l = TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd");
                // The end date parses to that day's midnight, and adding 86,400,000 ms makes the
                // bound reach the next midnight, so the whole end day is included.
                query.le(queryTime, l + 1000L*60*60*24);
            } catch (ParseException e) {
            }
        }
        query.orderByDesc("id");
        // page() runs a count query and the paged select, which fill the total and page-count
        // fields copied below.
        IPage<BallLoggerSafeRecharge> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Player-side search, limited to the current player's own orders and optionally one order
     * number.
     */
    @Override
    public SearchResponse<BallLoggerSafeRecharge> search(BallPlayer currPlayer, BallLoggerSafeRecharge queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerSafeRecharge> response = new SearchResponse<>();
        Page<BallLoggerSafeRecharge> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerSafeRecharge> query = new QueryWrapper<>();
        query.eq("player_id", currPlayer.getId());
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }
        query.orderByDesc("id");
        // Counting is turned off, so no count query runs and the total and page-count fields are
        // not filled from the database.
        page.setSearchCount(false);
        IPage<BallLoggerSafeRecharge> pages = page(page, query);

        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Adds a created_at range for a preset time code: 1 today, 2 yesterday, and 3, 4 and 5 from 7,
     * 10 or 30 days before today's start through the end of today. A null or other code adds
     * nothing.
     */
    static void searchCaseOnTime(QueryWrapper<BallLoggerSafeRecharge> query, Integer time, BallSystemConfig systemConfig) {
        String statisTime = "created_at";
        if (time != null) {
            switch (time) {
                case 1: {
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime());
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                }
                case 2: {
                    query.ge(statisTime, TimeUtil.getBeginDayOfYesterday().getTime());
                    query.le(statisTime, TimeUtil.getEndDayOfYesterday().getTime());
                    break;
                }
                case 3: {
                    // The 7-day span is 7 * 86,400,000 = 604,800,000 ms before today's midnight.
                    // The long literal keeps the product from overflowing int, and the 30-day case
                    // (2,592,000,000) needs it.
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 1000L*60*60*24*7);
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                }
                case 4: {
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 1000L*60*60*24*10);
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                }
                case 5: {
                    query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 1000L*60*60*24*30);
                    query.le(statisTime, TimeUtil.getDayEnd().getTime());
                    break;
                }
            }
        }

    }

    /**
     * save lets the framework fill the generated id into the passed entity, so the same instance
     * is returned with its id set.
     */
    @Override
    public BallLoggerSafeRecharge insert(BallLoggerSafeRecharge loggerBet) {
        save(loggerBet);
        return loggerBet;
    }

    @Override
    public BallLoggerSafeRecharge findById(Long id) {
        return getById(id);
    }

    /**
     * getOne with its default setting throws when more than one row has this order number, and
     * returns null when none does.
     */
    @Override
    public BallLoggerSafeRecharge findByOrderNo(String orderNo) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("order_no", orderNo);
        return (BallLoggerSafeRecharge) getOne(queryWrapper);
    }

    /**
     * recharge and recharge2 pass a partial entity holding only the id, status and amounts, so
     * only those fields are meant to change.
     */
    @Override
    public boolean edit(BallLoggerSafeRecharge loggerRecharge) {
        return updateById(loggerRecharge);
    }

    /**
     * Confirms a pending order and credits the player's safe. The transaction rolls back on any
     * thrown Exception, but failure responses returned without throwing do not roll back.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class}, isolation= Isolation.READ_UNCOMMITTED)
    public BaseResponse editRe(BallLoggerSafeRecharge aloggerRecharge) throws IOException, ToBalanceNotEnoughException, ParseException {
        BallPlayer player = basePlayerService.findById(aloggerRecharge.getPlayerId());
        // Only accountType 2 can be credited here; every other type gets a failure response before
        // any Redis or database work.
        if (player.getAccountType() != 2) {
            return BaseResponse.failedWithMsg("tester cannot be recharged!");
        }
        // Repeat-call guard keyed by order number. Redis reports a TTL of -2 for a missing key and
        // -1 for a key with no expiry, so o >= -1 means another call already holds the key.
        String key = "player_pay_callback_up:" + aloggerRecharge.getOrderNo();
        long o = redisUtil.getExpire(key);
        if (o >= -1) {
            if (o == -1) {
                // A key left without an expiry would block this order indefinitely, so it gets 3
                // seconds before the call returns success.
                redisUtil.expire(key, 3);
            }
            return BaseResponse.SUCCESS;
        }
        // Two calls can both see the key as missing. incr is atomic, so only the caller that gets
        // 1 goes on, and the key expires after 5 seconds.
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return BaseResponse.SUCCESS;
        }
        String moneyParam = aloggerRecharge.getMoneyParam();
        BallLoggerSafeRecharge dbRecharge = findById(aloggerRecharge.getId());
        // An order already at status 3 is refused with code 103, so a second confirmation cannot
        // credit the safe twice.
        if (dbRecharge.getStatus() == 3) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e28"));
        }
        try {
            // moneyParam is the amount in display units. For example, "12.5" becomes 12.5 *
            // PLAYER_MONEY_UNIT, truncated to a long. If parsing fails, money keeps whatever the
            // request already carried and only a log line is written.
            double moneyParamd = Double.parseDouble(moneyParam);
            Double mul = BigDecimalUtil.mul(moneyParamd, BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            aloggerRecharge.setMoney(mul.longValue());
        } catch (Exception ex) {
            adminLog.info("交易金额不正确{}", aloggerRecharge);
        }
        // A missing or zero amount stops the call with code 103 before any update is made.
        if (aloggerRecharge.getMoney() == null || aloggerRecharge.getMoney() == 0L) {
            adminLog.info("交易金额为null或者是0{}", aloggerRecharge);
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e54"));
        }

        // 对交易单进行状态跟新

        BallLoggerSafeRecharge edit = BallLoggerSafeRecharge.builder().status(
                3
        ).build();
        // edit starts with only the id and status 3. recharge or recharge2 adds moneySys,
        // moneyReal, discount and updatedAt, and the later reports read those values back.
        edit.setId(dbRecharge.getId());
        BallPaymentManagement paymentManagement = paymentManagementService.findById(dbRecharge.getPayId());
        BaseResponse res = null;
        // payType 1 goes to recharge, which also falls back to the system rate when the channel
        // has none and may add the more1u bonus. Every other type goes to recharge2.
        if (paymentManagement.getPayType() == 1) {
            res = recharge(aloggerRecharge.getPlayerId(), edit, paymentManagement, dbRecharge, aloggerRecharge.getMoney());
        } else {
            res = recharge2(aloggerRecharge.getPlayerId(), edit, paymentManagement, dbRecharge, aloggerRecharge.getMoney());
        }
        // A failed credit returns before any statistics or reports are written.
        if (!res.getCode().equals(200)) {
            adminLog.info("保险柜充值失败{}", aloggerRecharge);
            return res;
        }
        // Errors from recharge statistics are printed and swallowed, so they cannot roll back a
        // recharge that is already credited.
        try {
            BallLoggerRecharge build = BallLoggerRecharge.builder()
                    .superTree(player.getSuperTree())
                    .moneySys(edit.getMoneySys())
                    .updatedAt(edit.getUpdatedAt())
                    .build();
            rechargeStatisService.rechargeStatis(build);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ymdStamp is the midnight of the day the order was updated: updatedAt is formatted to
        // yyyy-MM-dd and parsed back. The version value and the zeroed fields mean only the
        // recharge figure is being added.
        ballPlayerReportService.mstatis(player, BallPlayerReport.builder()
                .playerId(player.getId())
                .version(1)
                .ymdStamp(TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(edit.getUpdatedAt()), "yyyy-MM-dd"))
                .recharge(edit.getMoneySys())
                .bet(0L)
                .bingo(0L)
                .withdrawal(0L)
                .rebate(0L)
                .build());
        // Same day stamp and recharge amount, passed to the group report for this player, with
        // registrations set to 0.
        ballPlayerGroupReportService.mstatis(player, BallPlayerGroupReport.builder()
                .version(1)
                .ymdStamp(TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(edit.getUpdatedAt()), "yyyy-MM-dd"))
                .recharge(edit.getMoneySys())
                .bet(0L)
                .bingo(0L)
                .withdrawal(0L)
                .regPlayer(0)
                .build());
        // The notification is built on a pool thread after this method returns. The player is
        // reloaded there, and the message reads moneySys from edit, which was filled during the
        // credit.
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                BallPlayer finalPlayer = basePlayerService.findById(aloggerRecharge.getPlayerId());
                // Players with accountType 1 produce no notification.
                if (finalPlayer.getAccountType() == 1) {
                    return;
                }
                // With vipRank 1 there is no top agent above the player, so a fixed placeholder
                // goes in the agent slot. The system amount is moneySys divided back into display
                // units.
                if (finalPlayer.getVipRank() == 1) {
                    String message = MessageFormat.format(
                            "用户 {0} 顶级代理 {1} 充值金额 {2} 充值货币 {3} 充值渠道 {4} 系统金额 {5}",
                            finalPlayer.getUsername(),
                            "无",
                            aloggerRecharge.getMoneyParam(),
                            paymentManagement.getCurrencySymbol(),
                            paymentManagement.getRemark(),
                            "" + BigDecimalUtil.div(edit.getMoneySys().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())
                    );
                    message += " 充值账户 保险柜";
                    // rightSet adds the text to the Redis list "ball_ball_logger_queue_re", which
                    // is read elsewhere.
                    redisUtil.rightSet("ball_ball_logger_queue_re", message);
                } else {
                    String superTree = finalPlayer.getSuperTree();
                    // Index 1 of the split tree is read as the top agent id. For a tree such as
                    // "_5_9_", split gives "", "5", "9", so the top agent is player 5.
                    String[] split = superTree.split("_");

                    // super_tree 中的顶级代理
                    BallPlayer topUser = basePlayerService.findById(Long.parseLong(split[1]));

                    // Admins linked to the top agent's username get one message each, starting
                    // with "@" and their tgName. Blank names are skipped, and the set stops a
                    // repeated name from producing a second message.
                    Set<String> names = new HashSet<>();
                    List<BallAdmin> byPlayername = adminService.findByPlayername(topUser.getUsername());
                    boolean hasSend = false;
                    if (!byPlayername.isEmpty()) {
                        for (BallAdmin item : byPlayername) {
                            if (names.contains(item.getTgName())) {
                                continue;
                            }
                            if (StringUtils.isBlank(item.getTgName())) {
                                continue;
                            }
                            names.add(item.getTgName());
                            String message = MessageFormat.format(
                                    "{0} 用户 {1}  顶级代理 {2} 充值金额 {3} 充值货币 {4} 充值渠道 {5} 系统金额 {6}",
                                    "@" + item.getTgName(),
                                    finalPlayer.getUsername(),
                                    topUser.getUsername(),
                                    aloggerRecharge.getMoneyParam(),
                                    paymentManagement.getCurrencySymbol(),
                                    paymentManagement.getRemark(),
                                    "" + BigDecimalUtil.div(edit.getMoneySys().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())
                            );
                            message += " 充值账户 保险柜";
                            redisUtil.rightSet("ball_ball_logger_queue_re", message);
                            hasSend = true;
                        }
                    }
                    // When no admin had a usable name, one message without a mention is queued, so
                    // each confirmed order still produces at least one message.
                    if (!hasSend) {
                        String message = MessageFormat.format(
                                "用户 {0}  顶级代理 {1} 充值金额 {2} 充值货币 {3} 充值渠道 {4} 系统金额 {5}",
                                finalPlayer.getUsername(),
                                topUser.getUsername(),
                                aloggerRecharge.getMoneyParam(),
                                paymentManagement.getCurrencySymbol(),
                                paymentManagement.getRemark(),
                                "" + BigDecimalUtil.div(edit.getMoneySys().longValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())
                        );
                        message += " 充值账户 保险柜";
                        redisUtil.rightSet("ball_ball_logger_queue_re", message);
                    }
                }
            }
        });
        return res;

    }

    /**
     * Sum of money_sys over all status 3 orders. The aggregate comes back as one entity; an empty
     * list or a null first element gives 0.
     */
    @Override
    public Long statisTotal() {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select("sum(money_sys) as money_sys");
        queryWrapper.eq("status", 3);
        List<BallLoggerSafeRecharge> list = list(queryWrapper);
        if (list != null && !list.isEmpty() && list.get(0) != null) {
            return list.get(0).getMoneySys();
        }
        return 0L;
    }

    /**
     * Moves every order still at status 1 to status 4 once it is more than 30 minutes old, that
     * is, created_at at or before now minus 1,800,000 ms.
     */
    @Override
    public void refreshStatus() {
        UpdateWrapper updateWrapper = new UpdateWrapper();
        updateWrapper.set("status", 4);
        updateWrapper.eq("status", 1);
        updateWrapper.le("created_at", System.currentTimeMillis() - 1000L*60*30);
        update(updateWrapper);
    }

    /**
     * Report totals for status 3 orders. The aliases map the aggregates onto entity fields:
     * moneySys holds the amount sum, playerId the distinct player count, id the order count and
     * discount the discount sum.
     */
    @Override
    public BallLoggerSafeRecharge statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select("sum(money_sys) as money_sys,count(distinct player_id) as player_id,count(id) as id,sum(discount) discount");
        queryWrapper.eq("status", 3);
        // Applies the report's time code and date range to updated_at.
        BallPlayerServiceImpl.queryByTime(queryWrapper, reportDataRequest.getTime(), reportDataRequest.getBegin(), reportDataRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
        BallPlayer player = null;
        // A userId takes priority over a username. If neither finds a player, the totals cover the
        // whole site.
        if (reportDataRequest.getUserId() != null) {
            player = basePlayerService.findByUserId(reportDataRequest.getUserId());
        } else if (!StringUtils.isBlank(reportDataRequest.getUsername())) {
            player = basePlayerService.findByUsername(reportDataRequest.getUsername());
        }
        if (player != null) {
            // The underscore is escaped because it is a LIKE wildcard. For a player with tree
            // "_5_" and id 9, the prefix "_5_9\_" matches only that player's descendants and
            // leaves out the player's own orders.
            queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId()  + "\\_");
        }
        BallLoggerSafeRecharge list = (BallLoggerSafeRecharge) getOne(queryWrapper);
        return list;
    }

    /**
     * Sum for a player's descendants down to a depth limit: step must be less than the player's
     * vipRank plus PLAYER_QUERY_STEP.
     */
    @Override
    public BallLoggerSafeRecharge statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig, BallPlayer player) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select("sum(money_sys) as money_sys");
        queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        queryWrapper.lt("step", player.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        queryWrapper.eq("status", 3);
        BallPlayerServiceImpl.queryByTime(queryWrapper, reportDataRequest.getTime(), reportDataRequest.getBegin(), reportDataRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
        BallLoggerSafeRecharge list = (BallLoggerSafeRecharge) getOne(queryWrapper);
        return list;
    }

    /**
     * Builds one batch of the proxy scan. A non-zero lastId resumes after the last row seen, and
     * the player scope depends on self and level.
     */
    private QueryWrapper<BallLoggerSafeRecharge> createQuery(BallSystemConfig systemConfig, BallProxyLogger queryParam, BallPlayer proxyUser, long lastId) {
        QueryWrapper<BallLoggerSafeRecharge> query = new QueryWrapper<>();
        if (lastId != 0) {
            query.gt("id", lastId);
        }
        if (queryParam.getLevel() == null) {
            // 无等级
            if (queryParam.getSelf() == 1) {
                // With self == 1, the OR is wrapped in and() so the proxy's own orders join its
                // descendants without escaping the status and time conditions added below.
                query.and(wrapper -> wrapper.eq("player_id", proxyUser.getId()).or().likeRight("super_tree", proxyUser.getSuperTree()+proxyUser.getId() + "\\_"));
            } else {
                query.likeRight("super_tree", proxyUser.getSuperTree()+proxyUser.getId() + "\\_");
            }
        } else {
            String regx = proxyUser.getSuperTree()+proxyUser.getId() + "\\_";
            if (queryParam.getSelf() == 1) {
                query.and(wrapper -> wrapper.eq("player_id", proxyUser.getId()).or().likeRight("super_tree", regx));
                // level limits depth relative to the proxy: for vipRank 2 and level 1, only rows
                // with step <= 3 are kept.
                query.le("step", proxyUser.getVipRank() + queryParam.getLevel());
            } else {
                query.likeRight("super_tree", regx);
                query.le("step", proxyUser.getVipRank() + queryParam.getLevel());
            }
        }
        query.eq("status", 3);
        // This scan always uses updated_at, whatever statisTime is set to.
        String queryTime = "updated_at";
        if (!StringUtils.isEmpty(queryParam.getBegin())) {
            try {
                // The begin bound is strict (gt midnight) and the end bound is the strict lt next
                // midnight; a date that fails to parse drops that bound after the stack trace.
                query.gt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!StringUtils.isEmpty(queryParam.getEnd())) {
            try {
                query.lt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd") +  1000L*60*60*24);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return query;
    }

    /**
     * Walks matching status 3 orders in id order, 2000 per query, and adds each amount and payer
     * to the overall totals and to the entries keyed by player id in list2Map.
     */
    @Override
    public void search(BallProxyLogger queryParam, List<Long> ids, ProxyStatisDto statisDto1, Map<Long, ProxyStatisDto> list2Map, BallPlayer proxyUser, BallSystemConfig systemConfig) {
        long lastId = 0L;
        while (true) {
            QueryWrapper<BallLoggerSafeRecharge> query = createQuery(systemConfig, queryParam, proxyUser, lastId);
            query.orderByAsc("id");
            // Ordering by id ascending and continuing after lastId turns the loop into keyset
            // paging. The loop ends when a batch comes back empty.
            query.last("limit 2000");
            List<BallLoggerSafeRecharge> records = list(query);
            if (records == null || records.isEmpty() || records.get(0) == null) {
                break;
            }
            for (BallLoggerSafeRecharge item : records) {
                lastId = item.getId();
                // When proxyLine is 0, an order counts only if its own player has an entry in
                // list2Map.
                if (queryParam.getProxyLine() == 0) {
                    ProxyStatisDto proxyStatisDto = list2Map.get(item.getPlayerId());
                    if (proxyStatisDto != null) {
                        Set<Long> rechargePlayerSet = statisDto1.getRechargePlayerSet();
                        rechargePlayerSet.add(item.getPlayerId());
                        statisDto1.setRechargeMoney(statisDto1.getRechargeMoney() + item.getMoneySys());

                        Set<Long> rechargePlayerSet1 = proxyStatisDto.getRechargePlayerSet();
                        rechargePlayerSet1.add(item.getPlayerId());
                        proxyStatisDto.setRechargeMoney(proxyStatisDto.getRechargeMoney() + item.getMoneySys());
                    }
                } else {
                    String superTree = item.getSuperTree();
                    String[] split = superTree.split("_");
                    // Otherwise every ancestor in the tree plus the payer is a candidate. Blank
                    // pieces from the leading separator are skipped, and each ancestor found in
                    // list2Map gets the amount.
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
                        // added makes each order reach the overall totals only once, even when
                        // several of its ancestors have entries.
                        if (!added) {
                            Set<Long> rechargePlayerSet = statisDto1.getRechargePlayerSet();
                            rechargePlayerSet.add(item.getPlayerId());
                            statisDto1.setRechargeMoney(statisDto1.getRechargeMoney() + item.getMoneySys());
                            added = true;
                        }
                        Set<Long> rechargePlayerSet = proxyStatisDto.getRechargePlayerSet();
                        rechargePlayerSet.add(item.getPlayerId());
                        proxyStatisDto.setRechargeMoney(proxyStatisDto.getRechargeMoney() + item.getMoneySys());
                    }
                }
                // The proxy's own orders are added to the overall totals here. This check does not
                // depend on either branch above.
                if (item.getPlayerId().equals(proxyUser.getId())) {
                    // 自己
                    Set<Long> rechargePlayerSet = statisDto1.getRechargePlayerSet();
                    rechargePlayerSet.add(item.getPlayerId());
                    statisDto1.setRechargeMoney(statisDto1.getRechargeMoney() + item.getMoneySys());
                }
            }
        }
    }

    /**
     * Builds one batch of the per-day scan. Only the columns that searchProxy2 reads are selected,
     * and the scope is the proxy's descendants.
     */
    private QueryWrapper<BallLoggerSafeRecharge> createQuery(BallProxyLogger queryParam, BallPlayer playerProxy, BallSystemConfig systemConfig, long lastId) {
        QueryWrapper<BallLoggerSafeRecharge> query = new QueryWrapper<>();
        query.select("id,player_id,created_at,updated_at,money_sys");
        if (lastId != 0) {
            query.gt("id", lastId);
        }
        query.eq("status", 3);
        // Unlike the other createQuery, the time column here follows statisTime, and searchProxy2
        // uses the same choice when it buckets rows by day.
        String queryTime = systemConfig.getStatisTime() == 0 ? "created_at" : "updated_at";
        if (!StringUtils.isEmpty(queryParam.getBegin())) {
            try {
                query.gt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!StringUtils.isEmpty(queryParam.getEnd())) {
            try {
                query.lt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd") +  1000L*60*60*24);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        query.likeRight("super_tree", playerProxy.getSuperTree()+playerProxy.getId() + "\\_");
        return query;
    }

    /**
     * Adds descendant safe recharges into per-day buckets keyed by yyyy-MM-dd strings, and adds
     * the same amounts and payers to the running total.
     */
    @Override
    public void searchProxy2(BallProxyLogger queryParam, Map<String, ProxyStatis2Dto> dataMap, BallPlayer playerProxy, ProxyStatis2Dto total, BallSystemConfig systemConfig) {
        long lastId = 0;
        while (true) {
            QueryWrapper<BallLoggerSafeRecharge> query = createQuery(queryParam, playerProxy, systemConfig, lastId);
            query.orderByAsc("id");
            query.last("limit 2000");
            List<BallLoggerSafeRecharge> records = list(query);
            if (records == null || records.isEmpty() || records.get(0) == null) {
                break;
            }
            for (BallLoggerSafeRecharge item : records) {
                lastId = item.getId();
                Long time = systemConfig.getStatisTime() == 0 ? item.getCreatedAt() : item.getUpdatedAt();
                String ymd = TimeUtil.longToStringYmd(time);
                ProxyStatis2Dto proxyStatis2Dto = dataMap.get(ymd);
                // Days with no bucket in dataMap are skipped, so rows outside the prepared dates
                // are not counted anywhere, including the total.
                if (proxyStatis2Dto != null) {
                    Set<Long> rechargePlayerSet = proxyStatis2Dto.getRechargeSafePlayerSet();
                    rechargePlayerSet.add(item.getPlayerId());
                    proxyStatis2Dto.setRechargeMoney(proxyStatis2Dto.getRechargeMoney() + item.getMoneySys());

                    Set<Long> rechargePlayerSett = total.getRechargeSafePlayerSet();
                    rechargePlayerSett.add(item.getPlayerId());
                    total.setRechargeMoney(total.getRechargeMoney() + item.getMoneySys());
                }
            }
        }
    }

    /**
     * Fills safeRecharge on each given balance-change row with that player's summed status 3
     * recharges under the request's filters.
     */
    @Override
    public void statisOperate(List<BallBalanceChange> records, ReportOperateRequest reportOperateRequest) {
        // -1 turns off the id bound for this probe. The id of the single row it returns becomes an
        // inclusive lower bound for the main query, and 0 is used when nothing matches or the id
        // is null.
        QueryWrapper queryOne = createStatisOperateQuery(reportOperateRequest, -1, null);
        queryOne.last("limit 1");
        BallLoggerSafeRecharge one = (BallLoggerSafeRecharge) getOne(queryOne);
        if (one == null) {
            one = new BallLoggerSafeRecharge();
            one.setId(0L);
        } else if (one.getId() == null) {
            one.setId(0L);
        }
        List<Long> ids = new ArrayList<>();
        Map<Long, BallBalanceChange> map = new HashMap<>();
        for (BallBalanceChange item : records) {
            ids.add(item.getPlayerId());
            // Rows are keyed by player id, so if a player appears twice, the later row is the one
            // that receives the sum.
            map.put(item.getPlayerId(), item);
        }
        QueryWrapper query = createStatisOperateQuery(reportOperateRequest, one.getId(), ids);
        // Grouping by player_id gives one summed row per player among the given ids.
        query.select("sum(money_sys) money_sys,player_id");
        query.groupBy("player_id");
        List<BallLoggerSafeRecharge> list = list(query);
        for (BallLoggerSafeRecharge item : list) {
            BallBalanceChange ballBalanceChange = map.get(item.getPlayerId());
            ballBalanceChange.setSafeRecharge(item.getMoneySys());
        }
    }

    /**
     * Adds the site-wide or player-scoped status 3 sum and distinct payer count into both data and
     * total; a null sum counts as 0.
     */
    @Override
    public void statisTotal(BallProxyLogger reportDataRequest,
                            BallSystemConfig systemConfig,
                            ProxyStatis3Dto data,
                            ProxyStatis3Dto total) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select("sum(money_sys) as money_sys,count(distinct player_id) as player_id,count(id) as id,sum(discount) discount");
        queryWrapper.eq("status", 3);
        // Time code 7 is passed with the request's begin and end dates.
        BallPlayerServiceImpl.queryByTime(queryWrapper, 7, reportDataRequest.getBegin(), reportDataRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
        BallPlayer player = null;
        if (reportDataRequest.getPlayerId() != null) {
            player = basePlayerService.findById(reportDataRequest.getPlayerId());
        } else if (!StringUtils.isBlank(reportDataRequest.getPlayerName())) {
            player = basePlayerService.findByUsername(reportDataRequest.getPlayerName());
        }
        if (player != null) {
            queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId()  + "\\_");
        }
        BallLoggerSafeRecharge list = (BallLoggerSafeRecharge) getOne(queryWrapper);
        data.setRechargeMoney((data.getRechargeMoney()) + (list.getMoneySys()  == null ? 0L : list.getMoneySys()));
        // playerId holds the count(distinct player_id) alias here, not a player id.
        data.setRechargeCount((data.getRechargeCount()) + list.getPlayerId().intValue());
        total.setRechargeMoney(total.getRechargeMoney() + (list.getMoneySys() == null ? 0L : list.getMoneySys()));
        total.setRechargeCount(total.getRechargeCount() + list.getPlayerId().intValue());
    }

    /**
     * Builds the statisOperate filters. An id of -1 means no id bound, and null ids means no
     * player list.
     */
    private QueryWrapper createStatisOperateQuery(ReportOperateRequest reportOperateRequest, long id, List<Long> ids) {
        QueryWrapper query = new QueryWrapper();
        if (id != -1L) {
            query.ge("id", id);
        }
        if (ids != null) {
            query.in("player_id", ids);
        }
        query.eq("status", 3);
        BallPlayer playerTree = null;
        if (!StringUtils.isBlank(reportOperateRequest.getUsername())) {
            // Without a treeType, a username filters to that player's own orders. An unknown name
            // adds no filter.
            if (reportOperateRequest.getTreeType() == null) {
                BallPlayer player = basePlayerService.findByUsername(reportOperateRequest.getUsername());
                if (player != null) {
                    query.eq("player_id", player.getId());
                }
            } else {
                playerTree = basePlayerService.findByUsername(reportOperateRequest.getUsername());
            }
        }
        if (reportOperateRequest.getTreeType() != null) {
            if (playerTree != null) {
                if (reportOperateRequest.getTreeType() == 1) {
                    // treeType 1 matches an exact super_tree, which selects direct children only.
                    // treeType 2 uses the escaped prefix, which selects all descendants.
                    query.eq("super_tree", playerTree.getSuperTree() + playerTree.getId() + "_");
                } else if (reportOperateRequest.getTreeType() == 2) {
                    query.likeRight("super_tree", playerTree.getSuperTree() + playerTree.getId() + "\\_");
                }
            }
        }
        // Time filtering applies only when a time code is given, and it then loads the system
        // config for the date column choice.
        if (reportOperateRequest.getTime() != null) {
            BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
            BallPlayerServiceImpl.queryByTime(query, reportOperateRequest.getTime(), reportOperateRequest.getBegin(), reportOperateRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
        }
        return query;
    }

    /**
     * Credits a safe for payment types other than 1. money is already in system units, and a
     * channel rate scales it: money 500 at rate "2" gives realMoneySys 1000. Without a rate, money
     * is used as is.
     */
    private BaseResponse recharge2(Long playerId, BallLoggerSafeRecharge loggerRecharge, BallPaymentManagement paymentManagement, BallLoggerSafeRecharge dbRecharge, Long money) throws IOException, ToBalanceNotEnoughException {
        Double mulReal = money.doubleValue();
        if (paymentManagement.getRate() != null) {
            double rate = Double.parseDouble(paymentManagement.getRate());
            mulReal = BigDecimalUtil.mul(mulReal, rate);
        }
        Long realMoneySys = mulReal.longValue();
        BallSafeConfig one = safeConfigService.findOne();
        // The reward tiers come as JSON from the safe config. The first tier where min * unit <=
        // realMoneySys < max * unit is chosen, and if none matches there is no discount.
        List<SafeRewardConfigDto> safeRewardConfigDtos = JsonUtil.fromJsonToList(one.getRewardConfig(), SafeRewardConfigDto.class);
        SafeRewardConfigDto safeRewardConfig = null;
        for (SafeRewardConfigDto item : safeRewardConfigDtos) {
            if (realMoneySys >= item.getMin() * BigDecimalUtil.PLAYER_MONEY_UNIT && realMoneySys < item.getMax() * BigDecimalUtil.PLAYER_MONEY_UNIT) {
                safeRewardConfig = item;
                break;
            }
        }
        long totalDiscount = 0L;
        if (safeRewardConfig != null) {
            if (!StringUtils.isBlank(safeRewardConfig.getRate())) {
                // The rate part is realMoneySys * rate / PLAYER_MONEY_UNIT, truncated. The fixed
                // part is fixed * PLAYER_MONEY_UNIT. A tier can supply either part or both.
                Double mul = BigDecimalUtil.mul(realMoneySys.longValue(), Double.valueOf(safeRewardConfig.getRate()));
                mul = BigDecimalUtil.div(mul.doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                totalDiscount += mul.longValue();
            }
            if (!StringUtils.isBlank(safeRewardConfig.getFixed())) {
                Double mul = BigDecimalUtil.mul(Double.valueOf(safeRewardConfig.getFixed()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                totalDiscount += mul.longValue();
            }
        }
        loggerRecharge.setMoneySys(realMoneySys);
        loggerRecharge.setMoneyReal(money);
        loggerRecharge.setDiscount(totalDiscount);
        loggerRecharge.setUpdatedAt(System.currentTimeMillis());
        // The order update must succeed before the safe is touched. Otherwise code 103 is returned
        // with nothing credited.
        boolean editRes = edit(loggerRecharge);
        if (!editRes) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e50"));
        }
        // The safe gets the recharge plus the discount in one increment, and the increment is
        // added to totalRecharge, totalIncome and todayIncome.
        BallPlayerSafe edit = BallPlayerSafe.builder()
                .money(realMoneySys + totalDiscount)
                .totalIncome(totalDiscount)
                .todayIncome(totalDiscount)
                .totalRecharge(realMoneySys)
                .build();
        edit.setPlayerId(playerId);
        BallPlayerSafe edited = playerSafeService.edit(edit);

        // Both ledger rows are worked back from the balance after the change. For example, with a
        // final balance of 1500, realMoneySys 1000 and discount 100, the recharge row runs 400 to
        // 1400 and the discount row runs 1400 to 1500.
        safeChangeService.insert(BallSafeChange.builder()
                .initMoney(edited.getMoney() - realMoneySys - totalDiscount)
                .changeMoney(realMoneySys)
                .dnedMoney(edited.getMoney() - totalDiscount)
                .createdAt(System.currentTimeMillis())
                .changeType(1)
                .orderNo(dbRecharge.getOrderNo())
                .playerId(dbRecharge.getPlayerId())
                .playerName(dbRecharge.getPlayerName())
                .step(dbRecharge.getStep())
                .superTree(dbRecharge.getSuperTree())
                .build());
        // The discount gets its own type 3 row only when it is positive.
        if (totalDiscount > 0) {
            safeChangeService.insert(BallSafeChange.builder()
                    .initMoney(edited.getMoney() - totalDiscount)
                    .changeMoney(totalDiscount)
                    .dnedMoney(edited.getMoney())
                    .createdAt(System.currentTimeMillis())
                    .changeType(3)
                    .orderNo(dbRecharge.getOrderNo())
                    .playerId(dbRecharge.getPlayerId())
                    .playerName(dbRecharge.getPlayerName())
                    .step(dbRecharge.getStep())
                    .superTree(dbRecharge.getSuperTree())
                    .build());
        }
        return BaseResponse.successWithMsg("success");
    }

    /**
     * Credits a safe for payment type 1. It matches recharge2 apart from the system-rate fallback
     * and the more1u bonus at the end.
     */
    private BaseResponse recharge(Long playerId,
                                  BallLoggerSafeRecharge loggerRecharge,
                                  BallPaymentManagement paymentManagement,
                                  BallLoggerSafeRecharge dbRecharge,
                                  Long money) throws IOException, ToBalanceNotEnoughException {
        Double mulReal = money.doubleValue();
        // more1 is one display unit in system units, converted at the same rate as the amount.
        // With rate "7", for example, it becomes 7 * PLAYER_MONEY_UNIT, and it is the bonus more1u
        // may credit.
        Double more1 = 1.0 * BigDecimalUtil.PLAYER_MONEY_UNIT;
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        if (paymentManagement.getRate() != null) {
            double rate = Double.parseDouble(paymentManagement.getRate());
            mulReal = BigDecimalUtil.mul(mulReal, rate);

            more1 = BigDecimalUtil.mul(more1, rate);
        } else {
            // Without a channel rate, usdtWithdrawPer from the system config is used, but only
            // when it is positive; otherwise both values stay unscaled.
            Double aDouble = Double.valueOf(systemConfig.getUsdtWithdrawPer());
            if (aDouble > 0) {
                mulReal = BigDecimalUtil.mul(mulReal, aDouble);
                more1 = BigDecimalUtil.mul(more1, aDouble);
            }
        }
        Long realMoneySys = mulReal.longValue();
        Long more1L = more1.longValue();
        BallSafeConfig one = safeConfigService.findOne();
        List<SafeRewardConfigDto> safeRewardConfigDtos = JsonUtil.fromJsonToList(one.getRewardConfig(), SafeRewardConfigDto.class);
        SafeRewardConfigDto safeRewardConfig = null;
        for (SafeRewardConfigDto item : safeRewardConfigDtos) {
            if (realMoneySys >= item.getMin() * BigDecimalUtil.PLAYER_MONEY_UNIT && realMoneySys < item.getMax() * BigDecimalUtil.PLAYER_MONEY_UNIT) {
                safeRewardConfig = item;
                break;
            }
        }
        long totalDiscount = 0L;
        if (safeRewardConfig != null) {
            if (!StringUtils.isBlank(safeRewardConfig.getRate())) {
                Double mul = BigDecimalUtil.mul(realMoneySys.longValue(), Double.valueOf(safeRewardConfig.getRate()));
                mul = BigDecimalUtil.div(mul.doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                totalDiscount += mul.longValue();
            }
            if (!StringUtils.isBlank(safeRewardConfig.getFixed())) {
                Double mul = BigDecimalUtil.mul(Double.valueOf(safeRewardConfig.getFixed()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                totalDiscount += mul.longValue();
            }
        }
        loggerRecharge.setMoneySys(realMoneySys);
        loggerRecharge.setMoneyReal(money);
        loggerRecharge.setDiscount(totalDiscount);
        loggerRecharge.setUpdatedAt(System.currentTimeMillis());
        boolean editRes = edit(loggerRecharge);
        if (!editRes) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e50"));
        }
        BallPlayerSafe edit = BallPlayerSafe.builder()
                .money(realMoneySys + totalDiscount)
                .totalIncome(totalDiscount)
                .todayIncome(totalDiscount)
                .totalRecharge(realMoneySys)
                .build();
        edit.setPlayerId(playerId);
        BallPlayerSafe edited = playerSafeService.edit(edit);

        safeChangeService.insert(BallSafeChange.builder()
                .initMoney(edited.getMoney() - realMoneySys - totalDiscount)
                .changeMoney(realMoneySys)
                .dnedMoney(edited.getMoney() - totalDiscount)
                .createdAt(System.currentTimeMillis())
                .changeType(1)
                .orderNo(dbRecharge.getOrderNo())
                .playerId(dbRecharge.getPlayerId())
                .playerName(dbRecharge.getPlayerName())
                .step(dbRecharge.getStep())
                .superTree(dbRecharge.getSuperTree())
                .build());
        if (totalDiscount > 0) {
            safeChangeService.insert(BallSafeChange.builder()
                    .initMoney(edited.getMoney() - totalDiscount)
                    .changeMoney(totalDiscount)
                    .dnedMoney(edited.getMoney())
                    .createdAt(System.currentTimeMillis())
                    .changeType(3)
                    .orderNo(dbRecharge.getOrderNo())
                    .playerId(dbRecharge.getPlayerId())
                    .playerName(dbRecharge.getPlayerName())
                    .step(dbRecharge.getStep())
                    .superTree(dbRecharge.getSuperTree())
                    .build());
        }
        // The bonus is applied after the recharge and discount rows, so its ledger row starts from
        // the balance those credits left.
        more1u(more1L, playerId, dbRecharge, systemConfig, money);
        return BaseResponse.successWithMsg("success");
    }

    /**
     * Credits more1L to the player's safe as a type 5 change when the feature is on, the amount is
     * large enough, and the player's Redis counter is under the limit.
     */
    private void more1u(Long more1L, Long playerId, BallLoggerSafeRecharge dbRecharge, BallSystemConfig systemConfig, Long money) throws ToBalanceNotEnoughException {
        if (systemConfig.getMore1u() == 0) {
            return;
        }
        // money is the amount before any rate and is compared with more1uMin in system units: a
        // minimum of 10 needs money of at least 10 * PLAYER_MONEY_UNIT.
        if (money < (systemConfig.getMore1uMin() * BigDecimalUtil.PLAYER_MONEY_UNIT)) {
            return;
        }
        String key = "player_pay_count_day:" + playerId;
        Object o = redisUtil.get(key);

        int count = 0;

        if (o != null) {
            count = Integer.parseInt(o.toString());
        }
        // A null or zero more1uCount means no limit. Otherwise, a counter of 3 with a limit of 3
        // skips the bonus.
        if (systemConfig.getMore1uCount() != null && systemConfig.getMore1uCount() != 0) {
            if (count >= systemConfig.getMore1uCount()) {
                return;
            }
        }


        BallPlayerSafe edit1 = BallPlayerSafe.builder()
                .money(more1L)
                .build();
        edit1.setPlayerId(playerId);
        BallPlayerSafe edited1 = playerSafeService.edit(edit1);

        safeChangeService.insert(BallSafeChange.builder()
                .initMoney(edited1.getMoney() - more1L)
                .changeMoney(more1L)
                .dnedMoney(edited1.getMoney())
                .createdAt(System.currentTimeMillis())
                .changeType(5)
                .orderNo(dbRecharge.getOrderNo())
                .playerId(dbRecharge.getPlayerId())
                .playerName(dbRecharge.getPlayerName())
                .step(dbRecharge.getStep())
                .superTree(dbRecharge.getSuperTree())
                .build());
        // The counter goes up only after the bonus has been credited and logged, so skipped or
        // failed attempts do not use up the limit.
        redisUtil.incr(key, 1);
    }
}
