/*
 * Keeps one money total per player per day. rechargeStatis credits an amount to the row for the
 * player's superior id and today's day stamp. It first tries an insert. If the insert fails, it
 * re-reads the existing row and writes back the summed amount, repeating until the update hits
 * exactly one row. minsert and mupdate turn any exception into 0, and rechargeStatis reads that 0
 * as "today's row already exists".
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerBetableYmd;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.mapper.BallLoggerBetableYmdMapper;
import com.evredor.ball.service.admin.IBallLoggerBetableYmdService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BallLoggerBetableYmdServiceImpl extends ServiceImpl<BallLoggerBetableYmdMapper, BallLoggerBetableYmd> implements IBallLoggerBetableYmdService {

    @Resource
    BallLoggerBetableYmdMapper mapper;

    @Resource
    private IBallPlayerService ballPlayerService;



    /**
     * A duplicate-key rejection, or any other exception, comes back as 0 instead of being thrown.
     */
    @Override
    public int minsert(BallLoggerBetableYmd betStatis){
        try {
            int insert=mapper.insert(betStatis);
            return insert;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int mupdate(BallLoggerBetableYmd betStatis){
        try {
            int update=mapper.updateById(betStatis);
            return update;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The key is the player's superior id plus createdAt used as the day stamp, not the player's
     * own id. The caller must load createdAt first. Any exception from the query yields null.
     */
    @Override
    public BallLoggerBetableYmd findByPlayerId(BallPlayer player) {
        try {
            QueryWrapper<BallLoggerBetableYmd> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("player_id", player.getSuperiorId());
            queryWrapper.eq("ymd_stamp", player.getCreatedAt());
            BallLoggerBetableYmd byPlayerId = getOne(queryWrapper);
            return byPlayerId;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Formatting the current time as yyyy-MM-dd and parsing it back gives the start of today.
     * Every call on the same day therefore targets the same row.
     */
    @Override
    public void rechargeStatis(long money,BallPlayer ballPlayer) throws ParseException {
        Long pid = ballPlayer.getSuperiorId();
        BallLoggerBetableYmd rechargeStatis = BallLoggerBetableYmd.builder()
                .playerId(pid)
                .version(1L)
                .ymdStamp(TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(System.currentTimeMillis()),"yyyy-MM-dd"))
                .money(money)
                .build();

        int landInsert=minsert(rechargeStatis);
        if(landInsert==0){
            // Row for today already exists: add to it with optimistic-lock retries
            int mupdate;
            do {
                // This overwrites createdAt on the caller's player object so that findByPlayerId
                // looks up today's row.
                ballPlayer.setCreatedAt(rechargeStatis.getYmdStamp());
                BallLoggerBetableYmd db=findByPlayerId(ballPlayer);
                rechargeStatis.setVersion(db.getVersion());
                rechargeStatis.setId(db.getId());
                // Example: 500 already stored plus a money of 200 writes 700. The loop re-reads
                // whenever the update does not affect exactly one row.
                rechargeStatis.setMoney(db.getMoney()+money);
                mupdate = mapper.updateById(rechargeStatis);
            } while (mupdate != 1);
        }
    }

}
