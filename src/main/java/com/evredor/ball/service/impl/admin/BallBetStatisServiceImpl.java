/*
 * Aggregates settled bets into daily statistics rows for each agent above the bettor, and reads
 * those rows back. Each bet's superTree is split on "_", and its stake, winnings and player id are
 * added to an in-memory record for each of its nearest ancestors until the run ends. Rows go into
 * one table per top-level agent, named with BALL_BET_STATIS plus the first id in the tree. A table
 * is created on demand when an insert reports that it doesn't exist. betStatisHistory bulk-inserts
 * the last 32 days, betStatisOnDay inserts or updates one day, and statisPlayerCenter sums one
 * player's rows.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallBetStatis;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallBetStatisMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallPlayerService;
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
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallBetStatisServiceImpl implements IBallBetStatisService {

    private Logger apiLog = LoggerFactory.getLogger("TASK_LOG");

    @Autowired
    IBallPlayerService ballPlayerService;

    @Autowired
    BallBetStatisMapper mapper;

    @Autowired
    RedisUtil redisUtil;

    @Autowired
    IBallBetService ballBetService;

    @Autowired
    SomeConfig someConfig;

    @Autowired
    private IBasePlayerService basePlayerService;

    /**
     * Table-name prefix; the suffix is the top-level agent's id, so every agent under one
     * top-level agent shares a table.
     */
    public static final String BALL_BET_STATIS = "ball_bet_statis_";

    /**
     * Inserts one row into the table named by betStatis.getTableName(). If the insert fails
     * because that table doesn't exist, it creates the table and calls itself again. Any other
     * failure returns 0, which betStatisOnDay treats as the signal to update an existing row
     * instead.
     */
    @Override
    public int minsert(BallBetStatis betStatis) {
        try {
            int insert = mapper.minsert(betStatis);
            return insert;
        } catch (Exception e) {
            String message = e.getMessage();
            if (message.contains("doesn't exist")) {
                mapper.createTable(betStatis.getTableName());
                return minsert(betStatis);
            }
            return 0;
        }
    }

    @Override
    public int mupdate(BallBetStatis betStatis) {
        try {
            int update = mapper.mupdate(betStatis);
            return update;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the statistics row for this player, matched on id and the player's createdAt value,
     * or null when the query throws.
     */
    @Override
    public BallBetStatis findByPlayerId(BallPlayer player) {
        String pid = null;
        // A superTree of "_" or "0" means the player is itself top-level, so its own id picks the
        // table.
        if ("_".equals(player.getSuperTree())||"0".equals(player.getSuperTree())) {
            pid = player.getId().toString();
        } else {
            // String.split drops trailing empty strings and keeps the leading one. For example,
            // "_12_34_" gives ["", "12", "34"], so split[1] is "12", the top-level ancestor, and
            // the table is ball_bet_statis_12.
            String[] split = player.getSuperTree().split("_");
            pid = split[1];
        }
        try {
            BallBetStatis byPlayerId = mapper.findByPlayerId(BALL_BET_STATIS + pid, player.getId(),
                    player.getCreatedAt());
            return byPlayerId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a statistics table for every proxy returned by findProxys. Each failure is
     * swallowed, so one failing proxy does not stop the rest.
     */
    @Override
    public void initTable() {
        List<BallPlayer> proxys = ballPlayerService.findProxys();
        for (BallPlayer item : proxys) {
            try {
                mapper.createTable(BALL_BET_STATIS + item.getId());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Creates the table for one top-level id; any exception is ignored.
     */
    @Override
    public void createTable(Long id) {
        try {
            mapper.createTable(BALL_BET_STATIS + id);
        } catch (Exception e) {
        }

    }

    /**
     * Adds one bet into dataMap, keyed only by ancestor id with no day component. It suits batches
     * that hold a single day. The ymdStamp comes from the first bet seen for each ancestor.
     */
    @Override
    public void betStatis(Map<Long, BallBetStatis> dataMap, BallBet bet) throws ParseException {
        // Unlike betStatisp, only "0" is skipped here; "_" and blank trees are not filtered.
        if ("0".equals(bet.getSuperTree())) {
            return;
        }
        String[] split = bet.getSuperTree().split("_");
        // Walks the ancestors from nearest upward, stopping after PLAYER_QUERY_STEP - 1 levels or
        // at the blank leading element. For "_12_34_" (split ["", "12", "34"]), i=1 reads "34",
        // i=2 reads "12", and i=3 reads "" and breaks.
        for (int i = 1; i < CommonContant.PLAYER_QUERY_STEP && split.length >= i; i++) {
            String s = split[split.length - i];
            if (StringUtils.isBlank(s)) {
                break;
            }
            Long pid = Long.parseLong(s);
            BallBetStatis ballBetStatis = dataMap.get(pid);
            if (ballBetStatis == null) {
                Set<String> playerSet = new HashSet<String>();
                playerSet.add(bet.getPlayerId().toString());
                // The first bet seen for an ancestor starts its record at version 1 with that
                // bet's amounts. The record's table comes from split[1], whichever level is being
                // credited.
                ballBetStatis = BallBetStatis.builder().playerId(pid).version(1)
                        .ymdStamp(TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(bet.getCreatedAt()), "yyyy-MM-dd"))
                        .betMoney(bet.getBetMoney()).bingoMoney(bet.getWinningAmount())
                        .tableName(BALL_BET_STATIS + split[1]).countSet(playerSet).build();
                dataMap.put(pid, ballBetStatis);
            } else {
                // Later bets add their amounts. countSet holds distinct player ids, so a repeat
                // bettor is counted once.
                ballBetStatis.setBetMoney(ballBetStatis.getBetMoney() + bet.getBetMoney());
                ballBetStatis.setBingoMoney(ballBetStatis.getBingoMoney() + bet.getWinningAmount());
                ballBetStatis.getCountSet().add(bet.getPlayerId().toString());
            }
        }
    }

    /**
     * Rebuilds statistics for each of the 32 days from 31 days ago up to today, bulk-inserting
     * each day's rows. Rows that already exist are not updated here.
     */
    @Override
    public void betStatisHistory() throws ParseException {
        int pageSize = 10000;
        apiLog.info("开始统计历史投注,请耐心等待");
        // Starting cursor for the first day's probe query. lastId is declared outside the day
        // loop, so each later day starts from the id the previous day ended on.
        long lastId = 4661321L;
        for (int i = 31; i >= 0; i--) {
            // i is multiplied as an int by the seconds in a day before becoming long. At most 31 *
            // 86400 = 2678400, so it stays well inside int range.
            String ymd = TimeUtil.longToStringYmd(System.currentTimeMillis() - i * 24 * 60 * 60 * 1000L);
            apiLog.info("{}开始汇总", ymd);
            long timeBegin = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
            BallBet build = BallBet.builder().statusSettlement(1).startTime(timeBegin)
                    .settlementTime(timeBegin + 24 * 60 * 60 * 1000).build();
            build.setId(lastId);
            // Probes with a page size of 1, filtering on settled status (1) and the day's start
            // and end times. If nothing is found, the day is skipped entirely.
            List<BallBet> searchOne = ballBetService.searchNoCount(build, 1);
            if (searchOne != null && !searchOne.isEmpty() && searchOne.get(0) != null) {
                BallBet ballBet = searchOne.get(0);
                // The cursor is set one below the probed id before paging starts.
                lastId = ballBet.getId() - 1;
                Map<String, BallBetStatis> statisMap = new ConcurrentHashMap<>();
                while (true) {
                    // Each page's last id is set back on the query as the cursor for the next
                    // searchNoCount call. The loop ends only when a page comes back null or empty.
                    if (lastId != 0) {
                        build.setId(lastId);
                    }
                    List<BallBet> search = ballBetService.searchNoCount(build, pageSize);
                    if (search == null || search.isEmpty() || search.get(0) == null) {
                        break;
                    }
                    for (BallBet item : search) {
                        lastId = item.getId();
                        try {
                            // statisMap keys combine ancestor id and day stamp, so one record
                            // accumulates per ancestor per day.
                            betStatisp(statisMap, item);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.print(".");
                }
                apiLog.info("{}汇总已完成，开始批量插入数据~", ymd);
                // Groups the finished records by target table, because each insertMult call writes
                // to a single table.
                Map<String, List<BallBetStatis>> insertMap = new HashMap<>();
                for (BallBetStatis item : statisMap.values()) {
                    List<BallBetStatis> ballBetStatis = insertMap.get(item.getTableName());
                    if (ballBetStatis == null) {
                        ballBetStatis = new ArrayList<>();
                        insertMap.put(item.getTableName(), ballBetStatis);
                    }
                    // betCount and betPlayer are derived from the distinct player set just before
                    // writing.
                    item.setBetCount(item.getCountSet().size());
                    item.setBetPlayer(StringUtils.join(item.getCountSet(), ","));
                    ballBetStatis.add(item);
                    // A table's batch is flushed once it holds 2001 records. If the table was
                    // missing, it is created and the same batch is inserted once more. A fresh
                    // list then replaces the flushed one in insertMap.
                    if (ballBetStatis.size() > 2000) {
                        boolean succ = true;
                        try {
                            mapper.insertMult(item.getTableName(), ballBetStatis);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String message = e.getMessage();
                            if (message.contains("doesn't exist")) {
                                mapper.createTable(item.getTableName());
                                succ = false;
                            }
                        }
                        if (!succ) {
                            mapper.insertMult(item.getTableName(), ballBetStatis);
                        }
                        ballBetStatis = new ArrayList<>();
                        insertMap.put(item.getTableName(), ballBetStatis);
                        System.out.print(".");
                    }
                }
                // Flushes whatever remains in each table's batch, skipping empty ones, with the
                // same create-and-retry-once handling.
                for (Map.Entry<String, List<BallBetStatis>> item : insertMap.entrySet()) {
                    List<BallBetStatis> value = item.getValue();
                    if (value == null || value.isEmpty() || value.get(0) == null) {
                        continue;
                    }
                    boolean succ = true;
                    try {
                        mapper.insertMult(item.getKey(), value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = e.getMessage();
                        if (message.contains("doesn't exist")) {
                            mapper.createTable(item.getKey());
                            succ = false;
                        }
                    }
                    if (!succ) {
                        mapper.insertMult(item.getKey(), value);
                    }
                    System.out.print(".");
                }
                apiLog.info("{}已统计完成~", ymd);
            }
        }
    }

    /**
     * Sums the matching statistics rows for the player into one result. Stake and winnings are
     * added across rows, and betCount is the number of distinct ids across every row's
     * comma-joined betPlayer list.
     */
    @Override
    public BallBetStatis statisPlayerCenter(BallPlayer currPlayer, DataCenterRequest dataCenterRequest) {
        Map<String, Object> query = new HashMap<>();
        BallBalanceChangeServiceImpl.queryCaseTime(dataCenterRequest, query);
        query.put("pid", currPlayer.getId());
        String tableSuffix = null;
        // Picks the table the same way findByPlayerId does: the player's own id at top level,
        // otherwise split[1] of superTree.
        if ("_".equals(currPlayer.getSuperTree())||"0".equals(currPlayer.getSuperTree())) {
            tableSuffix = currPlayer.getId().toString();
        } else {
            String[] split = currPlayer.getSuperTree().split("_");
            tableSuffix = split[1];
        }
        List<BallBetStatis> ballBetStatis = new ArrayList<>();
        try {
            // A query failure, such as a missing table, leaves the list empty, so the result is
            // all zeros.
            ballBetStatis = mapper.statisByPlayer(BALL_BET_STATIS + tableSuffix, query);
        } catch (Exception e) {
        }
        long betMoney = 0;
        long bingoMoney = 0;
        Set<String> betSet = new HashSet<>();
        for (BallBetStatis item : ballBetStatis) {
            betMoney += item.getBetMoney();
            bingoMoney += item.getBingoMoney();
            // For example, rows with betPlayer "3,4" and "4,5" give the set {3,4,5}, so betCount
            // is 3.
            betSet.addAll(Arrays.asList(item.getBetPlayer().split(",")));
        }
        BallBetStatis res = BallBetStatis.builder().bingoMoney(bingoMoney).betMoney(betMoney).betCount(betSet.size())
                .build();
        return res;
    }

    /**
     * Recomputes one day, given as a yyyy-MM-dd string. It uses the same probe-then-page scan as
     * betStatisHistory, but writes each record by insert with an update fallback instead of in
     * batches.
     */
    @Override
    public void betStatisOnDay(String ymd) throws ParseException {
        int pageSize = 10000;
        apiLog.info("{}开始汇总", ymd);
        long lastId = 4661321L;
        long timeBegin = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        BallBet build = BallBet.builder().statusSettlement(1).startTime(timeBegin)
                .settlementTime(timeBegin + 24 * 60 * 60 * 1000).build();
        build.setId(lastId);
        List<BallBet> searchOne = ballBetService.searchNoCount(build, 1);
        if (searchOne == null || searchOne.isEmpty() || searchOne.get(0) == null) {
            apiLog.info("{}当日没有数据", ymd);
        } else {
            BallBet ballBet = searchOne.get(0);
            // As in betStatisHistory, paging starts one below the probed id. The cursor is then
            // advanced to each page's last id until an empty page arrives.
            lastId = ballBet.getId() - 1;
            Map<String, BallBetStatis> statisMap = new ConcurrentHashMap<>();
            while (true) {
                if (lastId != 0) {
                    build.setId(lastId);
                }
                List<BallBet> search = ballBetService.searchNoCount(build, pageSize);
                if (search == null || search.isEmpty() || search.get(0) == null) {
                    break;
                }
                for (BallBet item : search) {
                    lastId = item.getId();
                    try {
                        betStatisp(statisMap, item);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                System.out.print(".");
            }
            apiLog.info("{}汇总已完成，开始更新数据~", ymd);
            for (BallBetStatis item : statisMap.values()) {
                item.setBetCount(item.getCountSet().size());
                item.setBetPlayer(StringUtils.join(item.getCountSet(), ","));

                int minsert = 0;
                // A result of 0 means the insert failed for a reason other than a missing table.
                // That case is then handled as an existing row to update.
                minsert = minsert(item);
                if (minsert == 0) {
                    BallPlayer player = basePlayerService.findById(item.getPlayerId());
                    // Overwrites createdAt on the fetched player object with the day stamp,
                    // because findByPlayerId passes createdAt to the mapper as the row's match
                    // value.
                    player.setCreatedAt(item.getYmdStamp());
                    BallBetStatis db = findByPlayerId(player);
                    if (db == null) {
                        continue;
                    }
                    // The stored version and id are copied onto the new totals so that mupdate
                    // targets that row. If no stored row is found, the record is skipped.
                    item.setVersion(db.getVersion());
                    item.setId(db.getId());
                    mupdate(item);
                }
                System.out.print(".");
            }
            apiLog.info("{}已统计完成~", ymd);
        }

    }

    /**
     * Same accumulation as betStatis, but keyed per ancestor per day, so one map can hold bets
     * from several days.
     */
    private void betStatisp(Map<String, BallBetStatis> dataMap, BallBet bet) throws ParseException {
        // Bets with a blank, "_" or "0" tree have no ancestors to credit and are ignored.
        if (StringUtils.isBlank(bet.getSuperTree())||"_".equals(bet.getSuperTree())||"0".equals(bet.getSuperTree())) {
            return;
        }
        String[] split = bet.getSuperTree().split("_");
        for (int i = 1; i < CommonContant.PLAYER_QUERY_STEP && split.length >= i; i++) {
            String s = split[split.length - i];
            if (StringUtils.isBlank(s)) {
                break;
            }
            Long pid = Long.parseLong(s);
            // Reduces the bet's createdAt to the start of its day by formatting it as yyyy-MM-dd
            // and parsing it back.
            Long ymd = TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(bet.getCreatedAt()), "yyyy-MM-dd");
            // The key is the ancestor id and day stamp joined as strings; for example, pid 12 with
            // stamp 500 gives "12500".
            String key = pid + "" + ymd;
            BallBetStatis ballBetStatis = dataMap.get(key);
            if (ballBetStatis == null) {
                Set<String> playerSet = new HashSet<String>();
                playerSet.add(bet.getPlayerId().toString());
                ballBetStatis = BallBetStatis.builder().playerId(pid).version(1)
                        .ymdStamp(ymd).betMoney(bet.getBetMoney())
                        .bingoMoney(bet.getWinningAmount()).tableName(BALL_BET_STATIS + split[1])
                        .countSet(playerSet).build();
                dataMap.put(key, ballBetStatis);
            } else {
                ballBetStatis.setBetMoney(ballBetStatis.getBetMoney() + bet.getBetMoney());
                ballBetStatis.setBingoMoney(ballBetStatis.getBingoMoney() + bet.getWinningAmount());
                ballBetStatis.getCountSet().add(bet.getPlayerId().toString());
            }
        }
    }

}
