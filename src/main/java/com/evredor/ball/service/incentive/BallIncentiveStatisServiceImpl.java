/*
 * Keeps per-player incentive counts in tables split by top-level proxy, each named
 * "ball_incentive_statis_" plus an id taken from the player's superTree. The id is the second
 * segment of superTree split on "_", or the player's own id when superTree is "_" or "0", or
 * splits into fewer than two parts. mstatis first tries an insert through minsert, which creates
 * the table on a "doesn't exist" error and retries. When the insert gives 0, mstatis repeatedly
 * rereads the row and writes back the summed counts with the read version until one row is
 * updated. initTable and createTable make tables ahead of time and ignore any failure.
 */
package com.evredor.ball.service.incentive;

import com.evredor.ball.bean.dao.BallIncentiveStatis;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.mapper.BallIncentiveStatisMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.utils.RedisUtil;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallIncentiveStatisServiceImpl implements IBallIncentiveStatisService {
    private Logger apiLog = LoggerFactory.getLogger("TASK_LOG");
    @Autowired
    IBallPlayerService ballPlayerService;
    @Resource
    BallIncentiveStatisMapper mapper;

    @Autowired
    RedisUtil redisUtil;

    @Autowired
    IBallBetService ballBetService;

    @Autowired
    SomeConfig someConfig;

    @Autowired
    private IBasePlayerService basePlayerService;

    /**
     * Shared table prefix; every method appends a proxy or player id to it, so all must derive the
     * same suffix to reach the same table.
     */
    private static final String BALL_TABLE_NAME = "ball_incentive_statis_";

    /**
     * 保存额度统计
     *
     * @param betStatis
     * @return
     */
    @Override
    public int minsert(BallIncentiveStatis betStatis) {
        try {
            int insert = mapper.minsert(betStatis);
            return insert;
        } catch (Exception e) {
            String message = e.getMessage();
            // Only a missing-table error leads to creating the table and retrying; any other
            // failure returns 0, which mstatis reads as an existing row and moves on to updating.
            if (message.contains("doesn't exist")) {
                mapper.createTable(betStatis.getTableName());
                return minsert(betStatis);
            }
            return 0;
        }
    }
    /**
     * 更新额度统计
     *
     * @param betStatis
     * @return
     */
    @Override
    public int mupdate(BallIncentiveStatis betStatis) {
        try {
            int update = mapper.mupdate(betStatis);
            return update;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int updateOnly(BallIncentiveStatis betStatis, BallPlayer player) {
        String pid = null;
        // A superTree of "_" or "0" marks a player with no parent, so the player's own table is
        // used; for "_12_34_" the split gives ["", "12", "34"] and pid is "12".
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            pid = player.getId().toString();
        } else {
            String[] split = player.getSuperTree().split("_");
            pid = split[1];
        }
        try {
            betStatis.setTableName(BALL_TABLE_NAME + pid);
            int ed = mapper.updateOnly(betStatis);
            return ed;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 保存额度统计，已存在则按版本号累加次数
     *
     * @param betStatis
     * @return
     */
    @Override
    public BallIncentiveStatis mstatis(BallPlayer player, BallIncentiveStatis betStatis) {
        String[] split = player.getSuperTree().split("_");
        String table="";
        // "_".split("_") yields an empty array and "0" yields one element, so both fall to the
        // player's own id, matching the rule in updateOnly and findByPlayerId.
        if(split.length>1){
            table = BALL_TABLE_NAME + split[1];
        }else {
            table = BALL_TABLE_NAME + player.getId();
        }

        betStatis.setTableName(table);

        int minsert = minsert(betStatis);
        if (minsert > 0) {
            return betStatis;
        }

        // Each pass rereads the row so a concurrent change is seen; the loop ends only when
        // mupdate reports exactly one row changed.
        while (true) {
            BallIncentiveStatis db = findByPlayerId(player);
            BallIncentiveStatis edit = BallIncentiveStatis.builder().build();
            edit.setId(db.getId());
            edit.setVersion(db.getVersion());
            // New total is stored plus incoming, e.g. stored 3 and incoming 2 gives 5.
            edit.setCounts(db.getCounts()+betStatis.getCounts());
            edit.setTableName(betStatis.getTableName());
            int mupdate = mapper.mupdate(edit);
            if (mupdate == 1) {
                return edit;
            }
        }
    }

    @Override
    public BallIncentiveStatis findByPlayerId(BallPlayer player) {
        String pid = null;
        if ("_".equals(player.getSuperTree()) || "0".equals(player.getSuperTree())) {
            pid = player.getId().toString();
        } else {
            String[] split = player.getSuperTree().split("_");
            pid = split[1];
        }

        try {
            // Failures, including a missing table, come back as null rather than an exception.
            BallIncentiveStatis byPlayerId =
                    mapper.findByPlayerId(BALL_TABLE_NAME + pid, player.getId(), player.getCreatedAt());
            return byPlayerId;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void initTable() {
        List<BallPlayer> proxys = ballPlayerService.findProxys();
        for (BallPlayer item : proxys) {
            try {
                // Exceptions are swallowed per table so one existing or failing table does not
                // stop creation for the remaining proxies.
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
    public List<BallIncentiveStatis> findAll(BallPlayer player) {
        // Uses the given player's own id as the suffix, so it reads the table named after that
        // player, as created for proxies.
        return mapper.findAll(BALL_TABLE_NAME + player.getId());
    }
}
