/*
 * Keeps a per-player bingo score ranking in the database and mirrors it into the Redis sorted set
 * "player_bingo_rank". search pages rows by highest score. insertOrUpdate and insertOrUpdateTest
 * try an insert first; when it throws, they fall back to a versioned update loop built on
 * findByPlayer. initRedis refills the sorted set from the table only when it has no top entries.
 * autoAdd is meant to be called repeatedly: at intervals set by bingoConfigService it raises the
 * scores of rows with utype 0 through loggerBingoService.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dao.BallBingoRank;
import com.evredor.ball.bean.dto.model.BingoConfigMainDto;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallBingoRankMapper;
import com.evredor.ball.service.admin.IBallBingoConfigService;
import com.evredor.ball.service.admin.IBallBingoRankService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p> 服务实现类</p>
 *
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

    @Override
    public SearchResponse<BallBingoRank> search(BallBingoRank queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallBingoRank> response = new SearchResponse<>();
        Page<BallBingoRank> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallBingoRank> query = new QueryWrapper<>();

        if (!StringUtils.isBlank(queryParam.getPlayerName())) query.eq("player_name", queryParam.getPlayerName());

        // A non-zero id filters to rows with a greater id rather than an exact match; null or 0
        // leaves the filter out.
        if (queryParam.getId()!=null&&queryParam.getId()!=0) query.gt("id",queryParam.getId());

        query.orderByDesc("score");
        IPage<BallBingoRank> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public void insertOrUpdate(BallBingoRank loggerBingoPlayer){

        // The work is wrapped in a Runnable handed to ThreadPoolUtil.execSaki, and insertOrUpdate
        // returns nothing about its outcome.
        ThreadPoolUtil.execSaki(new Runnable() {
            @Override
            public void run() {
                try {

                    save(loggerBingoPlayer);
                }catch (Exception e){

                    // Any exception from save is handled by adding the incoming score onto the
                    // existing row. The loop re-reads the row, sends the sum with the version just
                    // read, and repeats until updateById reports success; for example, a stored
                    // 500 plus an incoming 300 writes 800.
                    while (true){
                        BallBingoRank byPlayer = findByPlayer(loggerBingoPlayer.getPlayerName());
                        BallBingoRank edit = BallBingoRank.builder()
                                .id(byPlayer.getId())
                                .score(loggerBingoPlayer.getScore() + byPlayer.getScore())
                                .version(byPlayer.getVersion())
                                .build();
                        boolean b = updateById(edit);
                        if (b){
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void insertOrUpdateTest(BallBingoRank loggerBingoPlayer){
        try {
            save(loggerBingoPlayer);
        }catch (Exception e){
            // Same fallback as insertOrUpdate, but the stored score is replaced by the incoming
            // one instead of summed, and it runs on the calling thread.
            while (true){
                BallBingoRank byPlayer = findByPlayer(loggerBingoPlayer.getPlayerName());
                BallBingoRank edit = BallBingoRank.builder()
                        .id(byPlayer.getId())
                        .score(loggerBingoPlayer.getScore())
                        .version(byPlayer.getVersion())
                        .build();
                boolean b = updateById(edit);
                if (b){
                    break;
                }
            }
        }
    }

    @Override
    public BallBingoRank findByPlayer(String playerName){
        // Matches on player_name only and uses getOne, so the lookup relies on there being at most
        // one row per name.
        QueryWrapper query = new QueryWrapper();
        query.eq("player_name", playerName);
        return getOne(query);
    }

    @Override
    public void initRedis(){
        Set set = redisUtil.zsetTop("player_bingo_rank", 20);
        // A refill happens only when the top-20 read returns nothing, so a partly filled set is
        // left as it is.
        if (set==null||set.isEmpty()){
            long id = 0L;
            while (true){
                QueryWrapper<BallBingoRank> query = new QueryWrapper<>();
                // Rows are read in id order after the last id seen, so page 1 of size 10000 always
                // yields the next batch; the loop ends on an empty batch.
                query.gt("id", id).orderByAsc("id");
                List<BallBingoRank> results = page(new Page<>(1, 10000), query).getRecords();
                if (results == null || results.isEmpty() || results.get(0)==null){
                    break;
                }
                for (BallBingoRank item : results) {
                   id = item.getId();
                    redisUtil.zsetAdd("player_bingo_rank",item.getPlayerName(),item.getScore());
                }
            }
        }
    }

    /**
     * Holds the time in milliseconds of the last autoAdd run. It lives in this singleton bean, so
     * it resets on restart, and the first call only starts the clock.
     */
    private Long autoAddTime = 0L;
    @Override
    public void autoAdd() {
        //定时添加玩家积分
        if (autoAddTime==0){
            autoAddTime = System.currentTimeMillis();
        }

        BallBingoConfig one = bingoConfigService.findOne();
        // autoMin minutes are turned into milliseconds, e.g. 5 gives 300000; until that much time
        // has passed since autoAddTime, the call does nothing.
        if (System.currentTimeMillis()-autoAddTime<(one.getAutoMin()*60*1000L)){
            return;
        }
        // The clock is reset before the autoOn check, so a disabled switch still restarts the
        // wait.
        autoAddTime = System.currentTimeMillis();
        if (one.getAutoOn()==0){
            return;
        }
        boolean isOdd = false;
        try {
            // isOdd becomes true when the bingoMoney of the first oddsConfig0 entry is even; any
            // parse error leaves it false.
            BingoConfigMainDto bingoConfigMainDto = JsonUtil.fromJson(one.getOddsConfig0(), BingoConfigMainDto.class);
            isOdd = bingoConfigMainDto.getData().get(0).getBingoMoney() % 2 == 0 ?true:false;
        }catch (Exception e){

        }


        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("utype",0);
        List<BallBingoRank> list = list(queryWrapper);

        for (BallBingoRank item : list) {
            Long score = item.getScore();
            String autoAdd = one.getAutoAdd();
            // autoAdd holds a "min-max" range, read as two integers for TimeUtil.getRandomNum.
            String[] split = autoAdd.split("-");
            long add = TimeUtil.getRandomNum(Integer.parseInt(split[0]), Integer.parseInt(split[1]));

            // With isOdd set, an odd draw is bumped to the next even number; the result is then
            // multiplied by 100 with a floor of 1000, e.g. 7 becomes 8, then 800, then 1000.
            if(isOdd&&add%2!=0){
                add =  add+1;
            }

            add = add*100;
            if (add<1000){
                add = 1000;
            }

            score = score + add;
            // The new total, not the increment, is passed on to addBingoRankAuto.
            loggerBingoService.addBingoRankAuto(item.getPlayerName(),score);
        }



    }
}
