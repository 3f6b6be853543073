/*
 * Keeps per-day group report rows for each upline of a player. The rows hold bet, bingo, recharge
 * and withdrawal sums plus the distinct betting players, in one table per top-level account named
 * by the prefix plus that account's id. mstatis walks a player's ancestor chain and tries an
 * insert for each ancestor; when that gives 0 it falls back to an optimistic-lock loop that
 * re-reads the row and adds the new amounts. rechargeStatisOnDay does the same for a player's own
 * recharge. Reads and writes recover from schema gaps: a missing table is created, or a missing
 * reg_player column is added, and the call is retried.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallPlayerGroupReportMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerGroupReportServiceImpl implements IBallPlayerGroupReportService {
    private Logger apiLog = LoggerFactory.getLogger("TASK_LOG");
    @Autowired
    IBallPlayerService ballPlayerService;
    @Resource
    BallPlayerGroupReportMapper mapper;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallBetService ballBetService;
    @Autowired
    SomeConfig someConfig;
    @Resource
    IBasePlayerService basePlayerService;

    /**
     * Table prefix; each top-level account's table is this plus its id, e.g.
     * ball_player_group_report_5.
     */
    public static final String BALL_TABLE_NAME = "ball_player_group_report_";

    @Override
    public int minsert(BallPlayerGroupReport betStatis) {
        int insert = 0;
        try {
            insert = mapper.minsert(betStatis);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message.contains("doesn't exist")) {
                mapper.createTable(betStatis.getTableName());
                insert = this.minsert(betStatis);
            } else {
                message = e.getMessage();
                if (message.contains("Unknown column 'reg_player'")) {
                    mapper.addColumn(betStatis.getTableName());
                    insert = this.minsert(betStatis);
                }
            }
        }
        return insert;
    }

    @Override
    public int mupdate(BallPlayerGroupReport betStatis) {
        int update = 0;
        try {
            update = mapper.mupdate(betStatis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    @Override
    public int mupdateOnlyRecharge(BallPlayerGroupReport betStatis) {
        int update = 0;
        try {
            update = mapper.mupdateOnlyRecharge(betStatis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    @Override
    public void mstatis(BallPlayer player, BallPlayerGroupReport betStatis) {
        // A tree of "0" marks a player with no upline, so there is nothing to roll up.
        if ("0".equals(player.getSuperTree())) {
            return;
        }
        String[] split = player.getSuperTree().split("_");
        // The split.length >= i check keeps the index split.length - i at zero or above for short
        // trees.
        for (int i = 1; i < CommonContant.PLAYER_QUERY_STEP && split.length >= i; i++) {
            String s = split[split.length - i];
            if (StringUtils.isBlank(s)) {
                break;
            }
            Long pid = Long.parseLong(s);
            betStatis.setTableName(BALL_TABLE_NAME + split[1]);
            betStatis.setPlayerId(pid);
            // 上级
            BallPlayer pplayer = basePlayerService.findById(pid);
            betStatis.setPlayerName(pplayer.getUsername());
            betStatis.setTopUser(pplayer.getTopUsername());
            betStatis.setUpUser(pplayer.getSuperiorName());
            int minsert = this.minsert(betStatis);
            int mupdate;
            // A 0 here means this ancestor already has a row for the day, or the insert failed, so
            // the amounts are added to the stored row instead.
            if (minsert <= 0) {
                // 乐观锁更新，直到成功
                do {

                    // Re-read on every pass so the sums and version come from the latest row. The
                    // loop ends when the update matches exactly one row; a database error is thrown.
                    BallPlayerGroupReport db = this.findByPlayerId(betStatis);
                    BallPlayerGroupReport edit = BallPlayerGroupReport.builder().build();
                    edit.setId(db.getId());
                    edit.setVersion(db.getVersion());
                    edit.setBet(db.getBet() + betStatis.getBet());
                    edit.setBingo(db.getBingo() + betStatis.getBingo());
                    // Distinct betting players are stored as a comma list; e.g. stored "a,b" plus
                    // new "b" stays two names with betCount 2, while new "c" gives 3. The joined
                    // order follows the HashSet, not arrival order.
                    if (!StringUtils.isBlank(betStatis.getBetPlayer())) {
                        Set<String> betSet = new HashSet<>();
                        if (!StringUtils.isBlank(db.getBetPlayer())) {
                            betSet.addAll(Arrays.asList(db.getBetPlayer().split(",")));
                        }
                        betSet.add(betStatis.getBetPlayer());
                        edit.setBetCount(betSet.size());
                        edit.setBetPlayer(StringUtils.join(betSet, ","));
                    }
                    edit.setRecharge(db.getRecharge() + betStatis.getRecharge());
                    edit.setWithdrawal(db.getWithdrawal() + betStatis.getWithdrawal());
                    edit.setTableName(betStatis.getTableName());
                    edit.setPlayerName(pplayer.getUsername());
                    edit.setTopUser(pplayer.getTopUsername());
                    edit.setUpUser(pplayer.getSuperiorName());

                    // regPlayer is overwritten with the ancestor's current group size, not summed.
                    edit.setRegPlayer(pplayer.getGroupSize());
                    mupdate = mapper.mupdate(edit);
                } while (mupdate != 1);
            }
        }
    }

    @Override
    public BallPlayerGroupReport findByPlayerId(BallPlayerGroupReport betStatis) {
        BallPlayerGroupReport byPlayerId = null;
        try {
            byPlayerId = mapper.findByPlayerId(betStatis.getTableName(), betStatis.getPlayerId(),
                    betStatis.getYmdStamp());
        } catch (Exception e) {
            String message = e.getMessage();
            if (message.contains("Unknown column 'reg_player'")) {
                mapper.addColumn(betStatis.getTableName());
                byPlayerId = this.findByPlayerId(betStatis);
            }
        }

        return byPlayerId;
    }

    @Override
    public List<BallPlayerGroupReport> page(BallPlayerGroupReport betStatis) throws ParseException {
        Map<String, Object> query = new HashMap<>();
        // 查询时间
        int days = 0;
        // Time code maps to a look-back: 3 gives 7 days, 4 gives 10, 5 gives 30, and any other
        // code gives 0, i.e. today only.
        if (betStatis.getTime() == 3) {
            days = 7;
        } else if (betStatis.getTime() == 4) {
            days = 10;
        } else if (betStatis.getTime() == 5) {
            days = 30;
        }

        String tableSuffix = null;
        // Root players ("_" or "0") own their table; others use the second tree segment, their top
        // ancestor, e.g. _5_12_ reads table ..._5.
        if ("_".equals(betStatis.getSuperTree()) || "0".equals(betStatis.getSuperTree())) {
            tableSuffix = betStatis.getPlayerId().toString();
        } else {
            String[] split = betStatis.getSuperTree().split("_");
            tableSuffix = split[1];
        }
        query.put("tableName", BALL_TABLE_NAME + tableSuffix);

        query.put("playerId", betStatis.getPlayerId());
        // begin is midnight of the start day: the time is formatted to yyyy-MM-dd and parsed back,
        // so with 7 days the range starts at 00:00 seven days ago.
        query.put("begin", TimeUtil.stringToTimeStamp(
                TimeUtil.longToStringYmd(System.currentTimeMillis() - days * 86400000L), "yyyy-MM-dd"));

        List<BallPlayerGroupReport> pages;
        try {
            pages = mapper.page(query);
        } catch (Exception e) {

            // Any query failure yields an empty list; when the cause is the missing column it is
            // added so that the next call can succeed.
            String message = e.getMessage();
            if (message.contains("Unknown column 'reg_player'")) {
                mapper.addColumn(BALL_TABLE_NAME + tableSuffix);
            }
            pages = new ArrayList<>();

        }

        return pages;
    }

    @Override
    public void initTable() {
        List<BallPlayer> proxys = ballPlayerService.findProxys();
        for (BallPlayer item : proxys) {
            try {
                mapper.createTable(BALL_TABLE_NAME + item.getId());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void createTable(Long id) {
        try {
            mapper.createTable(BALL_TABLE_NAME + id);
        } catch (Exception e) {
        }
    }

    @Override
    public List<BallPlayerGroupReport> statisPlayerCenter(BallPlayer currPlayer, DataCenterRequest dataCenterRequest) {

        Map<String, Object> query = new HashMap<>();
        BallBalanceChangeServiceImpl.queryCaseTime(dataCenterRequest, query);
        query.put("pid", currPlayer.getId());
        String tableSuffix = null;
        if ("_".equals(currPlayer.getSuperTree()) || "0".equals(currPlayer.getSuperTree())) {
            tableSuffix = currPlayer.getId().toString();
        } else {
            String[] split = currPlayer.getSuperTree().split("_");
            tableSuffix = split[1];
        }

        List<BallPlayerGroupReport> ballBetStatis;
        try {
            ballBetStatis = mapper.statisByPlayer(BALL_TABLE_NAME + tableSuffix, query);
        } catch (Exception e) {
            // After any failure the query runs once more, adding the column first when that was
            // the cause; a second failure propagates to the caller.
            String message = e.getMessage();
            if (message.contains("Unknown column 'reg_player'")) {
                mapper.addColumn(BALL_TABLE_NAME + tableSuffix);
            }
            ballBetStatis = mapper.statisByPlayer(BALL_TABLE_NAME + tableSuffix, query);

        }

        return ballBetStatis;
    }

    @Override
    public List<BallPlayerGroupReport> findAllSub(String tableName, long time) {
        try {
            return mapper.findAllSub(tableName, time);
        } catch (Exception e) {
            String message = e.getMessage();
            // Same single-retry rule as statisPlayerCenter: the column is added only for that
            // error, and a second failure is thrown.
            if (message.contains("Unknown column 'reg_player'")) {
                mapper.addColumn(tableName);
            }
            return mapper.findAllSub(tableName, time);
        }

    }

    @Override
    public void rechargeStatisOnDay(long timestamp, BallPlayer player, long recharge) throws ParseException {

        // 充值代理
        String tableSuffix = "";
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            tableSuffix = player.getId().toString();
        } else {
            String[] split = player.getSuperTree().split("_");
            tableSuffix = split[1];
        }
        BallPlayerGroupReport rechargeStatis = BallPlayerGroupReport.builder()
                .playerId(player.getId())
                .version(1)
                .ymdStamp(timestamp)
                .recharge(recharge)
                .tableName(BALL_TABLE_NAME + tableSuffix)
                .build();

        int minsert = this.minsert(rechargeStatis);
        // A 0 means the day's row exists or the insert failed; the stored id is copied onto
        // rechargeStatis so the recharge-only update targets that row.
        if (minsert == 0) {
            BallPlayerGroupReport db = findByPlayerId(rechargeStatis);
            rechargeStatis.setId(db.getId());
            db.setRecharge(recharge);

            mupdateOnlyRecharge(rechargeStatis);
        }

    }

    @Override
    public SearchResponse<BallPlayerGroupReport> page(BallPlayerGroupReport query, Integer pageNo,
                                                      Integer pageSize) {

        Page<BallPlayerGroupReport> page = new Page<BallPlayerGroupReport>(pageNo, pageSize);
        IPage<BallPlayerGroupReport> pages = null;
        // The recharge filter arrives in whole units and is scaled by PLAYER_MONEY_UNIT to match
        // stored amounts. Values of zero or less are passed on unchanged.
        if (query.getRecharge() != null && query.getRecharge() > 0) {

            Double mul = BigDecimalUtil.mul(query.getRecharge().longValue(),
                    BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            query.setRecharge(mul.longValue());
        }
        try {

            pages = mapper.listPage(page, query);
        } catch (Exception e) {
            // A failed query yields an empty Page(0, 0), so the response reports zero totals and
            // no records instead of throwing.
            pages = new Page(0, 0);
        }

        SearchResponse<BallPlayerGroupReport> response = new SearchResponse<>();
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }
}
