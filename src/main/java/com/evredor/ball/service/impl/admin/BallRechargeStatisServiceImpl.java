/*
 * Maintains daily recharge totals per ancestor in tables named ball_recharge_statis_ plus the top
 * ancestor id from the super tree. rechargeStatis applies one recharge immediately, adding its
 * moneySys to each ancestor's row for the day with a read-version-update retry loop.
 * rechargeStatisHistory and rechargeStatisOnDay rebuild totals from the recharge log instead. They
 * page through status-3 records, fold them in memory with rechargeStatisp keyed by ancestor and
 * day, and then write the totals: batch inserts for history, and insert-or-replace for a single
 * day. rechargeStatisOnDay(ymd, player) recomputes one player's day from loggerRechargeService,
 * and statisPlayerCenter sums stored money over a requested range.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallRechargeStatis;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallRechargeStatisMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallRechargeStatisServiceImpl implements IBallRechargeStatisService {

    private Logger apiLog = LoggerFactory.getLogger("TASK_LOG");

    @Autowired
    IBallPlayerService ballPlayerService;
    @Resource
    BallRechargeStatisMapper mapper;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallLoggerRechargeService loggerRechargeService;
    @Autowired
    SomeConfig someConfig;
    @Autowired
    private IBasePlayerService basePlayerService;
    @Autowired
    IBallSystemConfigService ballSystemConfigService;

    public static final String BALL_RECHARGE_STATIS="ball_recharge_statis_";

    @Autowired
    IBallPlayerGroupReportService playerGroupReportService;


    /**
     * An exception whose message contains "doesn't exist" creates the table and retries
     * recursively. Any other failure returns 0, which callers treat as "row exists, update it".
     */
    @Override
    public int minsert(BallRechargeStatis betStatis) {
        try{
            int insert =  mapper.minsert(betStatis);
            return insert;
        }catch (Exception e){
            String message = e.getMessage();
            if(message.contains("doesn't exist")){
                mapper.createTable(betStatis.getTableName());
                return minsert(betStatis);
            }
        }
        return 0;
    }

    @Override
    public int mupdate(BallRechargeStatis betStatis) {
        try{
            int update = mapper.mupdate(betStatis);
            return update;
        }catch (Exception e){

            e.printStackTrace();
            return 0;
        }

    }



    /**
     * The suffix is the player's own id for a super tree of "_" or "0", and otherwise split[1].
     * The day comes from createdAt, which callers set first. Any exception returns null silently.
     */
    @Override
    public BallRechargeStatis findByPlayerId(BallPlayer player) {

        String pid = null;
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            pid = player.getId().toString();
        }else {
            String [] split = player.getSuperTree().split("_");
            pid =split[1];
        }
        String tableName =  BALL_RECHARGE_STATIS + pid;
        try{
            BallRechargeStatis byPlayerId = mapper.findByPlayerId(tableName, player.getId(), player.getCreatedAt());
            return byPlayerId;
        }catch (Exception e){
            return null;
        }

    }



    @Override
    public void initTable() {
        List<BallPlayer> proxys = ballPlayerService.findProxys();
        for (BallPlayer item:proxys){
            try{
                mapper.createTable(BALL_RECHARGE_STATIS+item.getId());
            }catch (Exception e){}
        }
    }

    @Override
    public void createTable(Long id) {
        try{
            mapper.createTable(BALL_RECHARGE_STATIS+id);
        }catch (Exception e){}
    }

    /**
     * Trees equal to "0" are skipped. Ancestors are taken from the end of the split tree
     * backwards, at most PLAYER_QUERY_STEP - 1 of them, stopping at a blank element. For
     * "_12_34_56" the loop visits 56, then 34, then 12, and stops at the leading "". Every row
     * goes into table suffix split[1] (12 here). The day is taken from the recharge's updatedAt.
     */
    @Override
    public void rechargeStatis(BallLoggerRecharge loggerRecharge) throws ParseException {

        if("0".equals(loggerRecharge.getSuperTree())){
            return;
        }
        String [] split = loggerRecharge.getSuperTree().split("_");
        Long pid ;
        for (int i =1; i< CommonContant.PLAYER_QUERY_STEP; i++){
            if(split.length >= i){
                String s = split[split.length -i];
                if(StringUtils.isBlank(s)){
                    break;
                }
                pid = Long.parseLong(s);
                BallRechargeStatis rechargeStatis = BallRechargeStatis.builder().playerId(pid).version(1).ymdStamp(
                        TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(loggerRecharge.getUpdatedAt()), "yyyy-MM-dd")
                ).money(loggerRecharge.getMoneySys()).tableName(BALL_RECHARGE_STATIS+split[1]).build();
                int minsert = minsert(rechargeStatis);
                // A row for this ancestor and day already exists. Add to its total and retry with
                // fresh reads while the row's version keeps changing, until exactly one row is updated.
                if(minsert==0){
                    int mupdate =0;
                    Object lastVersion = null;
                    do {
                        BallPlayer player = basePlayerService.findById(rechargeStatis.getPlayerId());
                        player.setCreatedAt(rechargeStatis.getYmdStamp());
                        BallRechargeStatis db = findByPlayerId(player);
                        // The loop gives up when the row is gone, or when the version just read
                        // equals the one already tried. This prevents it from spinning forever on
                        // a version that no update moves. In that case this recharge is not added
                        // for that ancestor.
                        if(db==null || (lastVersion!=null && lastVersion.equals(db.getVersion()))){
                            break;
                        }
                        lastVersion = db.getVersion();
                        rechargeStatis.setVersion(db.getVersion());
                        rechargeStatis.setId(db.getId());
                        // The base amount is rebuilt each pass from the stored money plus this
                        // recharge's moneySys. rechargeStatis.money was overwritten on the
                        // previous pass, so it cannot be reused as the delta.
                        rechargeStatis.setMoney(db.getMoney()+loggerRecharge.getMoneySys());
                        mupdate = mupdate(rechargeStatis);
                    }while (mupdate!=1);
                }
            }else {
                break;
            }
        }


    }

    /**
     * Processes the 32 days from 31 days ago up to today, oldest first. For each day, the builder
     * carries the day's start and end stamps as createdAt and updatedAt for searchNoCount. lastId
     * starts at 200000 and carries over between days. The first match's id minus one seeds the
     * paging for that day.
     */
    @Override
    public void rechargeStatisHistory() throws ParseException {
        int pageSize =10000;
        apiLog.info("开始统计历史充值,请耐心等待");
        int days =31;
        long lastId = 200000L;
        for (int i=31;i>=0;i=i-1) {
            String ymd = TimeUtil.longToStringYmd(System.currentTimeMillis() - i * 86400000L);
            apiLog.info("{}开始汇总",ymd);
            long timeBegin = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
            BallLoggerRecharge build = BallLoggerRecharge.builder().status(3).createdAt(timeBegin).updatedAt(timeBegin + 86400000).build();
            build.setId(lastId);
            List<BallLoggerRecharge> searchOne = loggerRechargeService.searchNoCount(build, 1);
            if(searchOne==null||searchOne.isEmpty()||searchOne.get(0)==null){
                continue;
            }
            BallLoggerRecharge ballBet = searchOne.get(0);
            lastId = ballBet.getId() - 1;
            Map<String, BallRechargeStatis> statisMap = new ConcurrentHashMap<>();
            // Pages of 10000 are read, each time moving the id filter to the last id seen, until a
            // page comes back empty. Every record is folded into statisMap, and a parse error on
            // one record is printed without stopping the page.
            while (true) {
                if(lastId !=0 ){
                    build.setId(lastId);
                }
                List<BallLoggerRecharge> search = loggerRechargeService.searchNoCount(build, pageSize);

                if (search == null || search.isEmpty() || search.get(0) == null) {
                    break;
                } else {
                    for (BallLoggerRecharge item : search) {
                        lastId = item.getId();
                        try {
                            rechargeStatisp(statisMap, item);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.print(".");
                }
            }

            apiLog.info("{}汇总已完成，开始批量插入数据~",ymd);
            Map<String,List<BallRechargeStatis>> isnertMap = new HashMap<>();

            // Aggregates are grouped per table. Once a table's list passes 2000 entries (at 2001),
            // it is batch-inserted and replaced with a fresh list. A missing table is created and
            // the batch retried once. Any other insert error is printed, and that batch is
            // dropped.
            for (BallRechargeStatis item:statisMap.values()){
                List<BallRechargeStatis> ballBetStatis = isnertMap.get(item.getTableName());
                if(ballBetStatis==null){
                   ballBetStatis = new ArrayList<>();
                   isnertMap.put(item.getTableName(),ballBetStatis);
                }

                ballBetStatis.add(item);
                if(ballBetStatis.size()>2000){
                    boolean succ =true;
                    try {
                        mapper.insertMult(item.getTableName(),ballBetStatis);
                    }catch (Exception e){
                        e.printStackTrace();
                        String message = e.getMessage();
                        if(message.contains("doesn't exist")){
                            mapper.createTable(item.getTableName());
                            succ=false;
                        }
                    }
                    if(!succ){
                        mapper.insertMult(item.getTableName(),ballBetStatis);
                    }
                    ballBetStatis = new ArrayList<>();
                    isnertMap.put(item.getTableName(),ballBetStatis);
                    System.out.print(".");
                }
            }

            // Flushes what is left in each table's list, using the same create-and-retry-once
            // handling for a missing table.
            for (Map.Entry<String,List<BallRechargeStatis>> item:isnertMap.entrySet()){
                List<BallRechargeStatis> value = item.getValue();
                if(value ==null|| value.isEmpty()||value.get(0)==null){
                    continue;
                }

                boolean succ=true;
                try {
                    mapper.insertMult(item.getKey(),value);
                }catch (Exception e){
                    e.printStackTrace();
                    String message = e.getMessage();
                    if(message.contains("doesn't exist")){
                        mapper.createTable(item.getKey());
                        succ=false;
                    }
                }
                if(!succ){
                    mapper.insertMult(item.getKey(),value);
                }
                System.out.print(".");
            }
            apiLog.info("{}已统计完成~",ymd);
        }

    }

    /**
     * Sums money over every row the range query returns. A failed query leaves the list empty, so
     * the result is 0 rather than an error.
     */
    @Override
    public BallRechargeStatis statisPlayerCenter(BallPlayer currPlayer, DataCenterRequest dataCenterRequest) {
        Map<String, Object> query = new HashMap<>();
        BallBalanceChangeServiceImpl.queryCaseTime(dataCenterRequest, query);
        query.put("pid",currPlayer.getId());
        String tableSuffix = null;
        if ("_".equals(currPlayer.getSuperTree()) || "0".equals(currPlayer.getSuperTree())) {
            tableSuffix = currPlayer.getId().toString();
        }else {
            String [] split = currPlayer.getSuperTree().split("_");
            tableSuffix =split[1];
        }
        String tableName =  BALL_RECHARGE_STATIS + tableSuffix;
        List<BallRechargeStatis> ballBetStatis = new ArrayList<>() ;
        try{
            ballBetStatis = mapper.statisByPlayer(tableName, query);
        }catch (Exception e){

        }
        long money  =0L;
        for (BallRechargeStatis item:ballBetStatis){
            money  =money + item.getMoney();
        }
        BallRechargeStatis res = BallRechargeStatis.builder().money(money).build();
        return res;
    }

    /**
     * Aggregates one day's recharges with status 3 and writes each ancestor's total. Unlike
     * rechargeStatis, an existing row's money is replaced by the aggregated total, so rerunning a
     * day does not double it.
     */
    @Override
    public void rechargeStatisOnDay(String ymd) throws ParseException {
        // Paging starts at id 1. If the first match has id 1, lastId becomes 0, and the filter
        // keeps the earlier id 1 because a zero lastId is not applied.
        int pageSize =10000;
        apiLog.info("{}充值数据开始汇总",ymd);
        long lastId = 1;
        long timeBegin = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        BallLoggerRecharge build = BallLoggerRecharge.builder().status(3).createdAt(timeBegin).updatedAt(timeBegin + 86400000).build();
        build.setId(lastId);
        List<BallLoggerRecharge> searchOne = loggerRechargeService.searchNoCount(build, 1);
        if(searchOne==null||searchOne.isEmpty()||searchOne.get(0)==null){
             apiLog.info("{}当日没有数据",ymd);
             return;
        }
        BallLoggerRecharge ballBet = searchOne.get(0);
        lastId = ballBet.getId() - 1;
        Map<String, BallRechargeStatis> statisMap = new ConcurrentHashMap<>();
        while (true) {
            if(lastId !=0 ){
                build.setId(lastId);
            }
            List<BallLoggerRecharge> search = loggerRechargeService.searchNoCount(build, pageSize);

            if (search == null || search.isEmpty() || search.get(0) == null) {
                break;
            } else {
                for (BallLoggerRecharge item : search) {
                    lastId = item.getId();
                    try {
                        rechargeStatisp(statisMap, item);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                System.out.print(".");
            }
        }
        //执行插入或更新操作
        apiLog.info("{}汇总已完成，开始更新数据~",ymd);
        // Each aggregate is inserted. If the insert returns 0, the stored row's id and version are
        // read and a single update is issued with the aggregated money. Its result is not checked,
        // and rows that cannot be read are skipped.
        for (BallRechargeStatis item:statisMap.values()){
            int minsert = minsert(item);
            if(minsert==0){
                BallPlayer player = basePlayerService.findById(item.getPlayerId());
                player.setCreatedAt(item.getYmdStamp());
                BallRechargeStatis db = findByPlayerId(player);
                if(db==null){
                    continue;
                }
                item.setVersion(db.getVersion());
                item.setId(db.getId());
                mupdate(item);
            }
        }
        apiLog.info("{}已统计完成~",ymd);
    }

    /**
     * Recomputes one player's own total for a single day: a report request with time code 7 and
     * begin and end both set to ymd is sent to statisTotalByPlayer. A zero total writes nothing.
     * Only this player's row is written, not its ancestors', into the table chosen by the same
     * "_"/"0" rule.
     */
    @Override
    public void rechargeStatisOnDay(String ymd, BallPlayer player) throws ParseException {
        BallSystemConfig systemConfig = ballSystemConfigService.getSystemConfig();
        ReportDataRequest reportDataRequest = new ReportDataRequest();
        reportDataRequest.setTime(7);
        reportDataRequest.setUsername(player.getUsername());
        reportDataRequest.setBegin(ymd);
        reportDataRequest.setEnd(ymd);
        String tableSuffix = "";
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            tableSuffix = player.getId().toString();
        }else {
            String [] split = player.getSuperTree().split("_");
            tableSuffix =split[1];
        }
        BallLoggerRecharge ballLoggerRecharge = loggerRechargeService.statisTotalByPlayer(reportDataRequest, systemConfig, player);
        if(ballLoggerRecharge.getMoneySys()==0){
            return;
        }
        BallRechargeStatis rechargeStatis = BallRechargeStatis.builder().playerId(player.getId()).version(1).ymdStamp(
                TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd")
        ).money(ballLoggerRecharge.getMoneySys()).tableName(BALL_RECHARGE_STATIS+tableSuffix).build();
        int minsert = minsert(rechargeStatis);
        if(minsert==0){
            // The player is reloaded into the local variable, so setCreatedAt changes the fresh
            // copy and not the caller's object. If no row is found after a failed insert, db is
            // null at the next line.
            player = basePlayerService.findById(player.getId());
            player.setCreatedAt(rechargeStatis.getYmdStamp());
            BallRechargeStatis db = findByPlayerId(player);

            rechargeStatis.setVersion(db.getVersion());
            rechargeStatis.setId(db.getId());
            mupdate(rechargeStatis);
        }
    }

    /**
     * Adds one recharge's moneySys into dataMap for each ancestor on its super tree, grouped by
     * creation day, as rechargeStatis records it. Blank, "_" and "0" trees are skipped.
     */
    private void rechargeStatisp(Map<String, BallRechargeStatis> dataMap, BallLoggerRecharge bet) throws ParseException {
        // The map key is the ancestor id followed by the day stamp as digits; for example,
        // ancestor 34 with stamp 86400000 gives "3486400000". Here the day comes from createdAt.
        // The first record for a key creates the entry with version 1, and later records add their
        // moneySys to it.
        if(StringUtils.isBlank(bet.getSuperTree())|| "_".equals(bet.getSuperTree()) || "0".equals(bet.getSuperTree())){
             return;
        }
        String [] split = bet.getSuperTree().split("_");
        Long pid;
        for (int i =1; i< CommonContant.PLAYER_QUERY_STEP; i++){
            if(split.length >= i){
                String s = split[split.length -i];
                if(StringUtils.isBlank(s)){
                    break;
                }
                pid = Long.parseLong(s);
                Long ymd = TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(bet.getCreatedAt()), "yyyy-MM-dd");
                String key = pid+""+ymd;
                BallRechargeStatis ballBetStatis = dataMap.get(key);
                if(ballBetStatis==null){
                    ballBetStatis =  BallRechargeStatis.builder().playerId(pid).version(1).ymdStamp(ymd).money(bet.getMoneySys()).tableName(BALL_RECHARGE_STATIS+split[1]).build();
                    dataMap.put(key,ballBetStatis);
                }else {
                    ballBetStatis.setMoney(ballBetStatis.getMoney()+bet.getMoneySys());
                }
            }else {
                break;
            }
        }
    }
}
