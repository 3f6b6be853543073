/*
 * Recomputes VIP levels of real accounts (account type 2) from their cumulative top-up. levels
 * loads the VIP thresholds once per run. updateLevel picks the highest level a player has reached,
 * writes it only when it changed, and deletes that player's Redis copy so later reads see the new
 * level. checkLevel walks every real player in id-ordered batches, and checkLevel(String) does the
 * same for one player read straight from the database.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallVip;
import com.evredor.ball.mapper.BallPlayerMapper;
import com.evredor.ball.mapper.BallVipMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BallVipServiceImpl extends ServiceImpl<BallVipMapper, BallVip> implements IBallVipService {

    /**
     * Players read per query while walking the table; memory stays bounded whatever the player
     * count.
     */
    private static final int BATCH = 500;

    @Resource
    BallPlayerMapper playerMapper;
    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    RedisUtil redisUtil;

    @Override
    public BallVip findByLevel(Integer level) {
        QueryWrapper<BallVip> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("level", level);
        queryWrapper.last("limit 1");
        return getOne(queryWrapper);
    }

    @Override
    public void checkLevel() {
        List<BallVip> vips = levels();
        long lastId = 0;
        // Keyset paging: each batch starts after the last id seen, so updates made meanwhile do
        // not shift pages the way an offset would. The loop ends on the first empty batch.
        while (true) {
            QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
            queryWrapper.gt("id", lastId);
            queryWrapper.eq("account_type", 2);
            queryWrapper.orderByAsc("id");
            queryWrapper.last("limit " + BATCH);
            List<BallPlayer> players = playerMapper.selectList(queryWrapper);
            if (players.isEmpty()) {
                return;
            }
            for (BallPlayer item : players) {
                lastId = item.getId();
                updateLevel(item, vips);
            }
        }
    }

    @Override
    public void checkLevel(String playerId) {
        Long id;
        try {
            // A null id throws NullPointerException on trim and a non-numeric one throws
            // NumberFormatException; both make the call a silent no-op.
            id = Long.valueOf(playerId.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return;
        }
        // Reads the row without the player cache, so the level is computed from the current top-up
        // total.
        BallPlayer player = basePlayerService.findByIdNoCache(id);
        if (player == null || player.getAccountType() == null || player.getAccountType() != 2) {
            return;
        }
        updateLevel(player, levels());
    }

    /**
     * Levels with a top-up threshold, lowest threshold first.
     */
    private List<BallVip> levels() {
        QueryWrapper<BallVip> queryWrapper = new QueryWrapper<>();
        // Levels without a threshold, and level 0, are excluded, so updateLevel never unboxes a
        // null threshold or level.
        queryWrapper.isNotNull("recharge_money");
        queryWrapper.gt("level", 0);
        queryWrapper.orderByAsc("recharge_money", "level");
        return list(queryWrapper);
    }

    private void updateLevel(BallPlayer player, List<BallVip> vips) {
        // Example: thresholds level 1 at 100 and level 2 at 500 whole units, and a top-up of 300
        // whole units times PLAYER_MONEY_UNIT, give level 1; no threshold reached gives level 0,
        // which can demote a player.
        long topUp = player.getCumulativeTopUp() == null ? 0L : player.getCumulativeTopUp();
        int level = 0;
        for (BallVip vip : vips) {
            if (topUp >= vip.getRechargeMoney() * BigDecimalUtil.PLAYER_MONEY_UNIT && vip.getLevel() > level) {
                level = vip.getLevel();
            }
        }
        // Unchanged levels cause no write and no cache deletion.
        if (Objects.equals(player.getVipLevel(), level)) {
            return;
        }
        // Only vipLevel is set, so under MyBatis-Plus's default null-skipping update strategy no
        // other player column is overwritten.
        BallPlayer edit = BallPlayer.builder().vipLevel(level).build();
        edit.setId(player.getId());
        playerMapper.updateById(edit);
        redisUtil.del(BasePlayerService.playerKey(player.getId()));
    }
}
