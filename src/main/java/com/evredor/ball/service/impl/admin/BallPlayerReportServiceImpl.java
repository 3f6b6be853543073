/*
 * Keeps per-player daily report rows (bet, bingo, rebate, recharge, withdrawal) in tables named
 * BALL_TABLE_NAME plus an ancestor id taken from the player's super tree. mstatis first tries
 * minsert and, when that returns 0, enters a retry loop: findByPlayerId reads the stored row for
 * the player and day, the deltas are added, and mapper.mupdate is called with the row's id and
 * version until exactly one row changes. minsert creates a missing table and retries. page and
 * statisPlayerCenter resolve the same table to read rows back, and initTable and createTable make
 * tables ahead of time.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.mapper.BallPlayerReportMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerReportServiceImpl implements IBallPlayerReportService {

    private Logger apiLog = LoggerFactory.getLogger("TASK_LOG");

    @Autowired
    IBallPlayerService ballPlayerService;

    @Resource
    BallPlayerReportMapper mapper;

    @Autowired
    RedisUtil redisUtil;

    @Autowired
    IBallBetService ballBetService;

    @Autowired
    SomeConfig someConfig;

    @Autowired
    private IBasePlayerService basePlayerService;

    private static final String BALL_TABLE_NAME="ball_player_report_";

    /**
     * Only an exception whose message contains "doesn't exist" leads to creating the table named
     * on betStatis and retrying recursively. Any other failure returns 0, which mstatis reads as
     * "row already present, update instead".
     */
    @Override
    public int minsert(BallPlayerReport betStatis) {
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

    /**
     * Any failure yields 0.
     */
    @Override
    public int mupdate(BallPlayerReport betStatis) {
        try{
            int update = mapper.mupdate(betStatis);
            return update;
        }catch (Exception e){

            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Only players with account type 2 are recorded. The table suffix is the second element of the
     * super tree: "_12_34" splits to ["", "12", "34"] and gives ball_player_report_12, while "0"
     * or "_" split to fewer than two elements and use the player's own id.
     */
    @Override
    public void mstatis(BallPlayer player, BallPlayerReport betStatis) {
        if(player.getAccountType() != 2){
            return ;
        }
        String [] split = player.getSuperTree().split("_");
        String  tableName = "";
        if(split.length > 1){
            tableName =  BALL_TABLE_NAME+split[1];
        }else{
            tableName =  BALL_TABLE_NAME+player.getId();
        }

        betStatis.setTableName(tableName);
        int minsert = minsert(betStatis);
        if(minsert>0){
            return ;
        }
        // findByPlayerId uses the player's createdAt as the day key, so it is overwritten with the
        // report's day stamp. This changes the caller's player object.
        player.setCreatedAt(betStatis.getYmdStamp());
        int mupdate = 0;
        // Each pass re-reads the row, so the deltas are added to the latest stored totals and
        // carry that row's version. The loop exits only when mapper.mupdate reports one changed
        // row.
        do {
            BallPlayerReport db = findByPlayerId(player);
            BallPlayerReport edit = BallPlayerReport.builder().build();
            edit.setId(db.getId());
            edit.setVersion(db.getVersion());
            edit.setBet(db.getBet()+betStatis.getBet());
            edit.setBingo(db.getBingo()+betStatis.getBingo());
            edit.setRebate(db.getRebate()+betStatis.getRebate());
            edit.setRecharge(db.getRecharge()+betStatis.getRecharge());
            edit.setWithdrawal(db.getWithdrawal()+betStatis.getWithdrawal());
            edit.setTableName(betStatis.getTableName());
            mupdate = mapper.mupdate(edit);
        }while (mupdate!=1);


    }

    /**
     * Picks the table suffix: a super tree of "_" or "0" uses the player's own id, and any other
     * uses split[1] ("_12_34" gives "12"). The row is looked up by player id and createdAt. Any
     * mapper exception is printed and yields null.
     */
    @Override
    public BallPlayerReport findByPlayerId(BallPlayer player) {
        String pid = null;
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            pid = player.getId().toString();
        }else {
            String [] split = player.getSuperTree().split("_");
            pid =split[1];
        }

        try{
            BallPlayerReport byPlayerId = mapper.findByPlayerId(BALL_TABLE_NAME + pid, player.getId(), player.getCreatedAt());
            return byPlayerId;

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Time codes 3, 4 and 5 look back 7, 10 and 30 days, and any other code uses 0 days. The begin
     * value is midnight of that date: the time is formatted to yyyy-MM-dd and parsed back. For
     * example, code 3 gives midnight seven days before today.
     */
    @Override
    public List<BallPlayerReport> page(BallPlayerReport betStatis) throws ParseException {
        Map<String, Object> query = new HashMap<>();
        int days = 0;
        if(betStatis.getTime()==3){
            days = 7;
        }else if(betStatis.getTime()==4){
            days = 10;
        }else if(betStatis.getTime() == 5){
            days = 30;
        }
        String tableSuffix = null;
        BallPlayer player = basePlayerService.findById(betStatis.getPlayerId());
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            tableSuffix = player.getId().toString();
        }else {
            tableSuffix = player.getSuperTree().split("_")[1];
        }
        query.put("tableName",BALL_TABLE_NAME+tableSuffix);
        query.put("playerId",betStatis.getPlayerId());
        query.put("begin",TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(System.currentTimeMillis()-86400000L*days),"yyyy-MM-dd"));
        List<BallPlayerReport> pages = mapper.page(query);
        return pages;
    }

    /**
     * Creates one table per proxy id. The exception is swallowed, so a table that already exists
     * does not stop the loop.
     */
    @Override
    public void initTable() {
        List<BallPlayer> proxys = ballPlayerService.findProxys();
        for (BallPlayer item:proxys){
            try{
                mapper.createTable(BALL_TABLE_NAME+item.getId());
            }catch (Exception e){

            }
        }
    }

    @Override
    public void createTable(Long id) {
        try{
            mapper.createTable(BALL_TABLE_NAME+id);
        }catch (Exception e){

        }
    }

    /**
     * queryCaseTime fills the time range into the query, and pid is the current player. A failed
     * query returns an empty list instead of throwing.
     */
    @Override
    public List<BallPlayerReport> statisPlayerCenter(BallPlayer currPlayer, DataCenterRequest dataCenterRequest) {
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
        try{
            List<BallPlayerReport> ballBetStatis = mapper.statisByPlayer(BALL_TABLE_NAME + tableSuffix, query);
            return ballBetStatis;
        }catch (Exception e){

        }
        return new ArrayList<>();
    }

    /**
     * Replaces the day's rebate with money. The other columns are copied from the stored row, so
     * only rebate changes. If no row exists for that day, it returns without writing.
     */
    @Override
    public void mrepair(BallPlayer player, Long money, String ymd) {
        try {

            BallPlayerReport edit = BallPlayerReport.builder().ymdStamp(TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd")).rebate(money).build();
            String [] split = player.getSuperTree().split("_");
            String  tableName = "";
            if(split.length > 1){
                tableName =  BALL_TABLE_NAME+split[1];
            }else{
                tableName =  BALL_TABLE_NAME+player.getId();
            }
            edit.setTableName(tableName);
            player.setCreatedAt(edit.getYmdStamp());
            int mupdate = 0;
            do {
                BallPlayerReport db = findByPlayerId(player);
                if(db == null){
                    return ;
                }
                edit.setId(db.getId());
                edit.setVersion(db.getVersion());
                edit.setBet(db.getBet());
                edit.setBingo(db.getBingo());
                edit.setRecharge(db.getRecharge());
                edit.setWithdrawal(db.getWithdrawal());
                mupdate = mapper.mupdate(edit);
            }while (mupdate!=1);
        }catch (ParseException e){
            e.printStackTrace();
        }

    }

    @Override
    public void dropTable(String tableName){
        mapper.dropTable(tableName);
    }
}
