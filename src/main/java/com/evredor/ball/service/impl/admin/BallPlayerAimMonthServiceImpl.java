/*
 * Keeps one monthly aim counter row per player and answers statistics over a player's descendants,
 * whose super_tree column starts with the ancestor's super tree, id and an underscore.
 * insertOrUpdate raises a counter at most once per distinct ymd, initFirstDayOfMonth zeroes all
 * counters on day one, and init bulk-loads rows built from the per-aim statistics. search and
 * statisAim filter descendants inside a step window below or at the configured monthly aim.
 * statisAimByUsername fans work out to a thread pool in two phases, and the second phase reads a
 * map the first phase fills.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerAim;
import com.evredor.ball.bean.dao.BallPlayerAimMonth;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallPlayerAimMonthMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallPlayerAimMonthService;
import com.evredor.ball.service.admin.IBallPlayerAimService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerAimMonthServiceImpl extends ServiceImpl<BallPlayerAimMonthMapper, BallPlayerAimMonth> implements IBallPlayerAimMonthService {
    /**
     * Named logger whose output is used for progress messages of statisAimByUsername.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBasePlayerService basePlayerService;
    /**
     * Used directly for insertMult, the batch insert that ServiceImpl does not offer.
     */
    @Autowired
    BallPlayerAimMonthMapper mapper;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    IBallPlayerAimService playerAimService;
    @Override
    public void insertOrUpdate(BallPlayerAimMonth playerAim) {
        // per-player lock on the interned key
        synchronized (("tomonth" + playerAim.getPlayerId()).intern()) {
            // The lock is taken before this read so that two concurrent calls for one player
            // cannot both find no row and both insert.
            BallPlayerAimMonth byPlayerId = findByPlayerId(playerAim.getPlayerId());
            if (byPlayerId == null) {
                playerAim.setAims(1);
                this.save(playerAim);
            } else if (!playerAim.getYmd().equals(byPlayerId.getYmd())) {
                BallPlayerAimMonth edit = BallPlayerAimMonth.builder().aims(byPlayerId.getAims() + 1).build();
                edit.setId(byPlayerId.getId());
                edit.setYmd(playerAim.getYmd());
                this.updateById(edit);
            }
        }
    }

    /**
     * Results are cached per user id, page number and page size, so later changes to counters are
     * not seen by a cached page.
     */
    @Override
    @Cacheable(value = "player_aim_list_month", key = "#currentUser.id+'-'+#pageNo+'-'+#pageSize")
    public SearchResponse<BallPlayerAimMonth> search(BallPlayer currentUser, Integer pageNo, Integer pageSize) {
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        SearchResponse<BallPlayerAimMonth> response = new SearchResponse<>();
        Page<BallPlayerAimMonth> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallPlayerAimMonth> query = new QueryWrapper<>();
        // The backslash escapes the underscore, which LIKE would otherwise treat as a
        // one-character wildcard, so only real descendants match the prefix.
        query.likeRight("super_tree", currentUser.getSuperTree() + currentUser.getId() + "\\_");
        query.lt("step", currentUser.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        // Only players still below the monthly aim are listed, highest counters first.
        query.lt("aims", systemConfig.getMonthAim());
        query.orderByDesc("aims");
        IPage<BallPlayerAimMonth> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallPlayerAimMonth findByPlayerId(long playerId) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", playerId);
        // Passing false makes getOne return the first match instead of throwing when several rows
        // share the player id.
        return getOne(queryWrapper, false);
    }
    @Override
    public int insertMult(List<BallPlayerAimMonth> aims) {
        // On any failure the stack trace is printed and 0 is returned, so a failed batch reports
        // no inserted rows.
        try {
            return mapper.insertMult(aims);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void init() {

        List<BallPlayerAim> ballPlayerAims = playerAimService.statisToMonth();
        List<BallPlayerAimMonth> lists = new ArrayList<>();
        for (BallPlayerAim item : ballPlayerAims) {
            // The counter is taken from the createdAt value of each statistic row, and the ymd
            // from its startYmd.
            lists.add(BallPlayerAimMonth.builder().playerId(item.getPlayerId()).playerName(item.getPlayerName()).aims(item.getCreatedAt().intValue()).step(item.getStep()).superTree(item.getSuperTree()).ymd(item.getStartYmd()).build());
            // A batch is flushed once it exceeds 1000 entries, so each full batch holds 1001 rows;
            // the remainder is written after the loop.
            if (lists.size() > 1000) {
                insertMult(lists);
                lists = new ArrayList<>();
            }
        }
        if (lists.size() > 0) {
            insertMult(lists);
        }
    }

    @Override
    public void initFirstDayOfMonth() {
        // On any other day this does nothing; the ymd column is left as it is.
        if (TimeUtil.getNowDay() == 1) {
            // The wrapper has no condition, so every row's aims is set to 0.
            UpdateWrapper updateWrapper = new UpdateWrapper();
            updateWrapper.set("aims",0);
            this.update(updateWrapper);
        }
    }

    @Override
    public long statisAim(BallPlayer currentUser,BallSystemConfig systemConfig) {
        QueryWrapper<BallPlayerAimMonth> query = new QueryWrapper<>();
        query.likeRight("super_tree", currentUser.getSuperTree() + currentUser.getId() + "\\_");
        query.lt("step", currentUser.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        query.ge("aims", systemConfig.getMonthAim());
        // The count is aliased to id so it can be read back through getId of the single result
        // row.
        query.select("count(id) id");
        return this.getOne(query).getId();
    }

    @Override
    public BaseResponse statisAimByUsername(String username) {
        // Used as a hand-made latch: it is raised before each task is submitted and lowered at its
        // end, and the polling loops wait for zero.
        AtomicInteger countDownLatch = new AtomicInteger();
        BallPlayer byUsername = basePlayerService.findByUsername(username);
        List<BallPlayer> ballPlayers = ballPlayerService.threePlayer(byUsername);
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        List<String> response = new CopyOnWriteArrayList<>();

        QueryWrapper<BallPlayerAimMonth> query = new QueryWrapper<>();
        query.likeRight("super_tree", byUsername.getSuperTree() + byUsername.getId() + "\\_");
        List<BallPlayerAimMonth> list = this.list(query);
        Map<Long,Integer> players = new ConcurrentHashMap<>();
        // Both lists are sorted before any task starts, because tasks read them concurrently and
        // stop early based on this order.
        Collections.sort(ballPlayers, new Comparator<BallPlayer>() {
            @Override
            public int compare(BallPlayer o1, BallPlayer o2) {
                return o1.getVipRank() - o2.getVipRank();
            }
        });
        Collections.sort(list, new Comparator<BallPlayerAimMonth>() {
            @Override
            public int compare(BallPlayerAimMonth o1, BallPlayerAimMonth o2) {
                return o1.getStep() - o2.getStep();
            }
        });
        apiLog.info("总统计人数:{}", ballPlayers.size());
        for (BallPlayer item : ballPlayers) {
            // Players with no direct subordinates are skipped in both phases and never appear in
            // the result.
            if (item.getDirectlySubordinateNum() == 0) {
                continue;
            }
            countDownLatch.incrementAndGet();
            ThreadPoolUtil.execSaki(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    for (BallPlayer itemc : ballPlayers) {
                        // Counts descendants whose vipRank lies strictly above the player's and
                        // below vipRank plus the query step; for example with rank 2 and a step of
                        // 3, only ranks 3 and 4 are counted.
                        if (itemc.getVipRank() <= item.getVipRank() || !itemc.getSuperTree().startsWith(item.getSuperTree() + item.getId() + "_")) {
                            continue;
                        }
                        // Because ballPlayers is ascending by vipRank, every later entry is also
                        // past the window, so the scan can stop.
                        if (itemc.getVipRank() >= item.getVipRank() + CommonContant.PLAYER_QUERY_STEP) {
                            break;
                        }
                        i++;
                    }

                    players.put(item.getId(), i);
                    int res = countDownLatch.decrementAndGet();
                    apiLog.info("剩余:{}", res);
                }
            });
        }
        // Polls every 100 ms; phase two must not start until this returns, since it reads the
        // players map written here.
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (countDownLatch.get() != 0);
        apiLog.info("一阶段统计完成");
        int i = 0;
        for (BallPlayer item : ballPlayers) {
            if (item.getDirectlySubordinateNum() == 0) {
                continue;
            }
            countDownLatch.incrementAndGet();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    int aim = 0;
                    for (BallPlayerAimMonth itemc : list) {
                        // Same window as phase one, applied to the step of the monthly rows, which
                        // are sorted by step so the break below holds.
                        if (itemc.getStep() <= item.getVipRank() || !itemc.getSuperTree().startsWith(item.getSuperTree() + item.getId() + "_")) {
                            continue;
                        }
                        if (itemc.getStep() >= item.getVipRank() + CommonContant.PLAYER_QUERY_STEP) {
                            break;
                        }
                        if (itemc.getAims() >= systemConfig.getMonthAim()) {
                            aim++;
                        }
                    }
                    // Only players with at least five qualifying descendants are reported, as
                    // username, qualifying count and the phase-one count in the window.
                    if (aim >= 5) {
                        response.add(item.getUsername()+" "+aim+" "+players.get(item.getId()));
                    }
                    int res = countDownLatch.decrementAndGet();
                    apiLog.info("剩余:{}", res);
                }
            };
            ThreadPoolUtil.execSaki(runnable);
        }

        // The shared list is returned only after all phase-two tasks have added their entries.
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (countDownLatch.get() != 0);

        apiLog.info("二阶段统计完成");

        return BaseResponse.successWithData(response);
    }
}
