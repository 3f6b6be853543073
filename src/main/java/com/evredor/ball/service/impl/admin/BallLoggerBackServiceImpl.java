/*
 * Handles rebate records: a per-player daily sum and the weekly settlement that pays pending
 * rebates. settlementOnWeek groups the previous week's pending rows by player and marks exactly
 * the counted rows paid. It then hands each player's sum to pay, which credits balance and
 * cumulative activity in an optimistic-version retry loop and records one balance change. The
 * system config fixes both the week boundaries and the time column used.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerBack;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.mapper.BallLoggerBackMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.TimeUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 返利记录 服务实现类
 * </p>
 */
@Service
public class BallLoggerBackServiceImpl extends ServiceImpl<BallLoggerBackMapper, BallLoggerBack> implements IBallLoggerBackService {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBallSystemConfigService systemConfigService;
    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    IBallBalanceChangeService balanceChangeService;

    @Override
    public List<BallLoggerBack> statisYestoday(String ymd) {
        QueryWrapper<BallLoggerBack> query = new QueryWrapper<>();
        // The alias money maps each player's sum back onto the entity's money field, so every
        // returned row holds one player's daily total and no id.
        query.select("player_id", "ymd", "sum(money) money");
        query.eq("ymd", ymd);
        query.groupBy("player_id", "ymd");
        return list(query);
    }

    /**
     * The settlement week is the configured week (TimeUtil.getThisWeekTimeFromSys) before the
     * current one. Rows are taken by game start time under backType 0, else by creation time.
     * Each player's pending (status 3) rows of that week are marked paid (status 2) and their
     * sum is credited in one balance change of type 5; a player whose rows changed meanwhile is
     * left for the next run.
     */
    @Override
    public void settlementOnWeek() {
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // 604800000 ms is seven days. If the configured current week begins at T, the window runs
        // from T minus seven days to T minus 1 ms; between includes both ends.
        long begin = TimeUtil.getThisWeekTimeFromSys(systemConfig).get("begin") - 604800000L;
        long end = begin + 604800000L - 1;
        String timeColumn = systemConfig.getBackType() != null && systemConfig.getBackType() == 0 ? "start_time" : "created_at";
        apiLog.info("周返利结算开始:{}-{}", TimeUtil.longToStringYmd(begin), TimeUtil.longToStringYmd(end));

        QueryWrapper<BallLoggerBack> query = new QueryWrapper<>();
        // The aliases are read back from the maps below. mid records the largest id counted, so
        // the later update cannot reach rows inserted after this query.
        query.select("player_id pid", "count(id) cnt", "sum(money) total", "max(id) mid");
        query.eq("status", 3);
        query.between(timeColumn, begin, end);
        query.groupBy("player_id");
        List<Map<String, Object>> totals = listMaps(query);
        int count = 0;
        for (Map<String, Object> item : totals) {
            long playerId = ((Number) item.get("pid")).longValue();
            long rows = ((Number) item.get("cnt")).longValue();
            long money = ((Number) item.get("total")).longValue();
            long maxId = ((Number) item.get("mid")).longValue();

            // The update repeats the aggregate's filters and adds id <= maxId. Only rows still at
            // status 3 move, so rows already paid by a parallel run are not counted again.
            UpdateWrapper<BallLoggerBack> pending = new UpdateWrapper<>();
            pending.eq("player_id", playerId);
            pending.eq("status", 3);
            pending.between(timeColumn, begin, end);
            pending.le("id", maxId);
            int updated = baseMapper.update(BallLoggerBack.builder().status(2).build(), pending);
            // Example: 4 rows counted but only 3 updated means some rows changed in between, and
            // this player gets no credit in this run.
            if (updated != rows) {
                apiLog.warn("周返利结算记录数不符:{},{}/{}", playerId, updated, rows);
                continue;
            }
            // A total of zero or less marks the rows paid without any balance change, and the
            // player still counts as settled.
            if (money > 0) {
                pay(playerId, money);
            }
            count++;
        }
        apiLog.info("周返利结算完成:{}人", count);
    }

    /**
     * Reads the player without cache and builds the new balance and cumulativeActivity from that
     * read. The read version is passed along, so editAndClearCache succeeds only on an unchanged
     * row. On false it rereads and retries, with no retry limit.
     */
    private void pay(long playerId, long money) {
        BallPlayer player = basePlayerService.findByIdNoCache(playerId);
        while (true) {
            BallPlayer edit = BallPlayer.builder()
                    .balance(player.getBalance() + money)
                    .cumulativeActivity((player.getCumulativeActivity() == null ? 0L : player.getCumulativeActivity()) + money)
                    .version(player.getVersion()).build();
            edit.setId(player.getId());
            if (basePlayerService.editAndClearCache(edit, player)) {
                // Written only after a successful edit; initMoney is the balance from the read
                // that succeeded, so the before and after amounts match the stored row.
                balanceChangeService.insert(BallBalanceChange.builder()
                        .playerId(player.getId())
                        .accountType(player.getAccountType())
                        .userId(player.getUserId())
                        .username(player.getUsername())
                        .parentId(player.getSuperiorId())
                        .superTree(player.getSuperTree())
                        .balanceChangeType(5)
                        .createdAt(System.currentTimeMillis())
                        .initMoney(player.getBalance())
                        .changeMoney(money)
                        .dnedMoney(player.getBalance() + money)
                        .remark("周返利结算")
                        .build());
                return;
            }
            player = basePlayerService.findByIdNoCache(playerId);
        }
    }
}
