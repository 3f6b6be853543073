/*
 * Keeps per-player watch-log rows for proxy admins, backed by MyBatis-Plus. search pages through
 * active rows (status 1). statisTask runs nightly: it uses findOne's newest row to decide whether
 * to run, then builds one row per player matched by each proxy's config and batch-inserts them.
 * cancelTask sets the player's rows to status 0 and clears the player's watched flag, so search
 * stops returning them.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallAdminConfig;
import com.evredor.ball.bean.dao.BallLoggerWatch;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerWatchMapper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallLoggerWatchService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerWatchServiceImpl extends ServiceImpl<BallLoggerWatchMapper, BallLoggerWatch>
        implements IBallLoggerWatchService {
    @Autowired
    private RedisUtil redisUtil;
    @Resource
    BallLoggerWatchMapper mapper;
    @Resource
    BallAdminService adminService;
    @Resource
    IBallPlayerService playerService;

    /**
     * An admin whose role is not 1 and who has a non-blank player name sees only rows whose
     * proxy_id equals their own id. Any other admin gets rows from every proxy. Rows come back
     * newest id first.
     */
    @Override
    public SearchResponse<BallLoggerWatch> search(BallAdmin ballAdmin, BallLoggerWatch queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerWatch> response = new SearchResponse<>();
        // pageNo and pageSize are unboxed into long arguments, so a null value throws
        // NullPointerException here.
        Page<BallLoggerWatch> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerWatch> query = new QueryWrapper<>();
        if (ballAdmin.getRoleId() != 1 && !StringUtils.isBlank(ballAdmin.getPlayerName())) {
            query.eq("proxy_id", ballAdmin.getId());
        }
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.eq("player_name", queryParam.getPlayerName());
        }
        query.eq("status", 1);
        query.orderByDesc("id");
        // page runs the count and the limited select, then fills current, size, total and page
        // count, which are copied into the response as they are.
        IPage<BallLoggerWatch> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public int insertBatch(List<BallLoggerWatch> loggerWatches) {
        // Delegates to the mapper's batch insert and returns its result; statisTask calls this
        // once per proxy.
        return mapper.insertBatch(loggerWatches);
    }

    @Override
    @Scheduled(cron = "0 0 0 * * ?")
    public void statisTask() {
        // 先判断是不是启动过了
        BallLoggerWatch one = findOne();
        // Runs at most once every 4 days. It skips when the newest row was created less than 4 ×
        // 86,400,000 = 345,600,000 ms before the start of today.
        if (one != null) {
            long time = TimeUtil.getDayBegin().getTime() - one.getCreatedAt();
            // For example, a newest row stamped three days before today's start gives 259,200,000,
            // which is less than the limit, so the run is skipped. At exactly four days the values
            // are equal, the test fails and the job runs.
            if (time < 86400L * 1000 * 4) {
                return;
            }
        }
        // 查询所有代理商
        List<BallAdmin> proxy = adminService.findProxy();
        // Each proxy gets its own batch insert. Proxies without a config or without matching
        // players are skipped.
        for (BallAdmin item : proxy) {
            // 查询代理商设置并判断
            BallAdminConfig adminConfig = adminService.getAdminConfig(item);
            if (adminConfig == null) {
                continue;
            }
            // The players are chosen by the proxy's config. A null or empty list leaves that proxy
            // with no rows for this run.
            List<BallPlayer> playerByWatch = playerService.findPlayerByWatch(adminConfig);
            if (playerByWatch == null || playerByWatch.isEmpty()) {
                continue;
            }
            List<BallLoggerWatch> watches = new ArrayList<>();
            for (BallPlayer citem : playerByWatch) {
                // The proxy id comes from the config's admin id, not from item.getId(). Group size
                // and direct-subordinate count are copied as they are right now.
                BallLoggerWatch build = BallLoggerWatch.builder()
                        .playerId(citem.getId())
                        .playerName(citem.getUsername())
                        .proxyId(adminConfig.getAdminId())
                        .groupSize(citem.getGroupSize())
                        .subSize(citem.getDirectlySubordinateNum())
                        .build();
                // Stamped with the start of today, so the 4-day gap above is measured in whole
                // days.
                build.setCreatedAt(TimeUtil.getDayBegin().getTime());
                watches.add(build);
            }
            // 插入数据
            insertBatch(watches);
        }
    }

    @Override
    public BaseResponse cancelTask(BallAdmin ballAdmin, long id) {
        BallLoggerWatch byId = this.getById(id);
        // Only role 1 or the owning proxy may cancel.
        if (ballAdmin.getRoleId() != 1 && !ballAdmin.getId().equals(byId.getProxyId())) {
            return BaseResponse.failedWithMsg("not your data");
        }
        // The wrapper has no type parameter, so its column names are plain strings that the
        // compiler does not check.
        UpdateWrapper updateWrapper = new UpdateWrapper();
        // Deactivates every watch row for this player, not only the row with this id. The player's
        // watched flag is then cleared.
        updateWrapper.eq("player_id", byId.getPlayerId());
        updateWrapper.set("status", 0);
        update(updateWrapper);
        // The player object carries only the id and watched = 0 before it is passed to editOnly.
        BallPlayer build = BallPlayer.builder().watched(0).build();
        build.setId(byId.getPlayerId());
        playerService.editOnly(build);
        return BaseResponse.SUCCESS;
    }

    /**
     * Newest row by id, or null when the table is empty.
     */
    private BallLoggerWatch findOne() {
        QueryWrapper queryWrapper = new QueryWrapper();
        // last appends its text to the end of the SQL no matter when it is called, so the query
        // becomes ORDER BY id DESC LIMIT 1.
        queryWrapper.last("limit 1");
        queryWrapper.orderByDesc("id");
        // With LIMIT 1 at most one row comes back, so getOne never finds more than one match.
        BallLoggerWatch one = getOne(queryWrapper);
        return one;
    }


}
