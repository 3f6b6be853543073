/*
 * Maintains the bingo leaderboard: paged database searches, player score upserts, a one-time copy
 * of every row into the Redis sorted set "player_bingo_rank", and a scheduled job that raises the
 * scores of rows whose utype is 0. insertOrUpdate and insertOrUpdateTest first try an insert and
 * fall back to repeated read-then-versioned-update loops. autoAdd keeps its pacing in the instance
 * field autoAddTime across scheduled runs.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dao.BallBingoRank;
import com.evredor.ball.bean.dto.model.BingoConfigDto;
import com.evredor.ball.bean.dto.model.BingoConfigMainDto;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallBingoRankMapper;
import com.evredor.ball.service.admin.IBallBingoConfigService;
import com.evredor.ball.service.admin.IBallBingoRankService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 宾果排行榜记录 服务实现类
 * </p>
 */
@Service
public class BallBingoRankServiceImpl extends ServiceImpl<BallBingoRankMapper, BallBingoRank> implements IBallBingoRankService {

    @Resource
    BallBingoRankMapper mapper;
    @Autowired
    BallLoggerBingoServiceImpl loggerBingoService;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    IBallBingoConfigService bingoConfigService;

    /**
     * The returned page metadata comes straight from the MyBatis-Plus page result, so the totals
     * reflect only the filters applied here.
     */
    @Override
    public SearchResponse<BallBingoRank> search(BallBingoRank queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallBingoRank> response = new SearchResponse<>();

        Page<BallBingoRank> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallBingoRank> query = new QueryWrapper<>();
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.eq("player_name", queryParam.getPlayerName());
        }
        // A non-zero id acts as a lower bound, keeping only rows whose id is strictly greater, not
        // an exact-id lookup.
        if (queryParam.getId() != null && queryParam.getId() != 0) {
            query.gt("id", queryParam.getId());
        }
        query.orderByDesc("score");
        IPage<BallBingoRank> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Runs asynchronously on the shared pool, so the caller returns before the score is stored.
     */
    @Override
    public void insertOrUpdate(BallBingoRank loggerBingoPlayer) {
        ThreadPoolUtil.execSaki(new Runnable() {
            @Override
            public void run() {
                try {
                    save(loggerBingoPlayer);
                } catch (Exception e) {
                    // When the insert throws, the existing row is read and its score is set to
                    // stored score plus the new score. The read version is passed along, and the
                    // read and update repeat until updateById reports success. For example, stored
                    // 100 plus incoming 30 writes 130.
                    while (true) {
                        BallBingoRank byPlayer = findByPlayer(loggerBingoPlayer.getPlayerName());
                        BallBingoRank edit = BallBingoRank.builder()
                                .id(byPlayer.getId())
                                .score(loggerBingoPlayer.getScore() + byPlayer.getScore())
                                .version(byPlayer.getVersion()).build();
                        boolean b = updateById(edit);
                        if (b) {
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously, and on the fallback path the stored score is overwritten with the
     * incoming score rather than added to it.
     */
    @Override
    public void insertOrUpdateTest(BallBingoRank loggerBingoPlayer) {
        try {
            save(loggerBingoPlayer);
        } catch (Exception e) {
            while (true) {
                BallBingoRank byPlayer = findByPlayer(loggerBingoPlayer.getPlayerName());
                BallBingoRank edit = BallBingoRank.builder()
                        .id(byPlayer.getId())
                        .score(loggerBingoPlayer.getScore())
                        .version(byPlayer.getVersion()).build();
                boolean b = updateById(edit);
                if (b) {
                    break;
                }
            }
        }
    }

    @Override
    public BallBingoRank findByPlayer(String playerName) {
        QueryWrapper<BallBingoRank> query = new QueryWrapper<>();
        query.eq("player_name", playerName);
        return getOne(query);
    }


    /**
     * Spring runs this once after startup, because the next run is delayed by Long.MAX_VALUE
     * milliseconds. The table is copied into Redis only when the sorted set has no top entries.
     */
    @Override
    @Scheduled(fixedDelay = Long.MAX_VALUE)
    public void initRedis() {
        Set set = redisUtil.zsetTop("player_bingo_rank", 20);
        if (set == null || set.isEmpty()) {
            long id = 0;
            while (true) {
                // Pages of up to 10000 rows in id order, continuing from the last id read, until a
                // page comes back empty.
                List<BallBingoRank> results = list(new QueryWrapper<BallBingoRank>().gt("id", id).orderByAsc("id").last("limit 10000"));
                if (results == null || results.isEmpty() || results.get(0) == null) {
                    break;
                }
                for (BallBingoRank item : results) {
                    // Records the last id so the next query continues after this page.
                    id = item.getId();
                    redisUtil.zsetAdd("player_bingo_rank", item.getPlayerName(), item.getScore().longValue());
                }
            }
        }
    }

    /**
     * Time of the last scored round, where 0 means not yet started.
     */
    private Long autoAddTime = 0L;

    @Override
    @Scheduled(fixedDelay = 60000)
    public void autoAdd() {
        // On the first run the clock starts now, so with autoMin 3 no score is added until a run
        // at least 180000 ms later.
        if (autoAddTime == 0L) {
            autoAddTime = System.currentTimeMillis();
        }
        BallBingoConfig one = bingoConfigService.findOne();
        //时间
        if (System.currentTimeMillis() - autoAddTime < one.getAutoMin() * 60000L) {
            return;
        } else {
            // The timer resets before autoOn is checked, so a disabled round still waits a full
            // interval.
            autoAddTime = System.currentTimeMillis();
        }
        if (one.getAutoOn() == 0) {
            return;
        }
        boolean isOdd = false;
        try {
            BingoConfigMainDto bingoConfigMainDto = JsonUtil.fromJson(one.getOddsConfig0(), BingoConfigMainDto.class);
            // If the first bingoMoney in oddsConfig0 is even, later increments are forced even.
            // Any parse failure leaves this flag false.
            isOdd = (bingoConfigMainDto.getData().get(0).getBingoMoney() % 2 == 0);
        } catch (Exception e) {
        }

        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("utype", 0);
        List<BallBingoRank> list = list(queryWrapper);
        for (BallBingoRank item : list
        ) {
            Long score = item.getScore();
            String[] split = one.getAutoAdd().split("-");
            // autoAdd is read as a "low-high" range, for example "5-20".
            long add = TimeUtil.getRandomNum(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
            // Bumps an odd draw up by one, for example 7 becomes 8.
            if (isOdd && add % 2 != 0) {
                add++;
            }
            add *= BigDecimalUtil.PLAYER_MONEY_UNIT;
            // Each increment, after scaling by PLAYER_MONEY_UNIT, is at least 10 units.
            if (add < 10L * BigDecimalUtil.PLAYER_MONEY_UNIT) {
                add = 10L * BigDecimalUtil.PLAYER_MONEY_UNIT;
            }
            score += add;
            // The new total is passed on, not the increment.
            loggerBingoService.addBingoRankAuto(item.getPlayerName(), score);
        }
    }
}
