/*
 * Manages the single bingo configuration row and the Redis prize pools built from it. findOne
 * loads the row, creating a model-0 default when none exists, and caches it under
 * ball_bingo_config/'one'. edit validates new odds, evicts that cache, and deletes the pools whose
 * bet amount changed. A pool is a shuffled Redis list of prize items: getLotteryPool pops one per
 * draw and rebuilds the pool when it is empty. Model 0 uses the single key player_bingo_pool_0:0,
 * while model 1 keeps one pool per bet amount.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dto.model.BingoConfigDto;
import com.evredor.ball.bean.dto.model.BingoConfigMainDto;
import com.evredor.ball.bean.dto.model.BingoItemDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallBingoConfigMapper;
import com.evredor.ball.service.admin.IBallBingoConfigService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class BallBingoConfigServiceImpl extends ServiceImpl<BallBingoConfigMapper, BallBingoConfig>
        implements IBallBingoConfigService {

    @Autowired
    RedisUtil redisUtil;

    /**
     * Stamps createdAt with the current millisecond time before saving, and returns the same
     * object.
     */
    @Override
    public BallBingoConfig insert(BallBingoConfig bingoConfig) {
        bingoConfig.setCreatedAt(System.currentTimeMillis());
        save(bingoConfig);
        return bingoConfig;
    }

    /**
     * Caching is skipped for a null result. When the table is empty, a model-0 row is inserted and
     * read back, so callers get a row.
     */
    @Override
    @Cacheable(value = "ball_bingo_config", key = "'one'", unless = "#result==null")
    public BallBingoConfig findOne() {
        BallBingoConfig one = getOne(new QueryWrapper<>());
        if (one == null) {
            insert(BallBingoConfig.builder().model(0).build());
            one = getOne(new QueryWrapper<>());
        }
        return one;
    }

    @Override
    @CacheEvict(value = "ball_bingo_config", key = "'one'")
    public BaseResponse edit(BallBingoConfig bingoConfig) {
        BallBingoConfig one = findOne();
        // An edit that carries autoMin is saved directly, with no odds validation and no updatedAt
        // stamp.
        if (bingoConfig.getAutoMin() != null) {
            updateById(bingoConfig);
            return BaseResponse.SUCCESS;
        }
        try {
            bingoConfig.setUpdatedAt(System.currentTimeMillis());
            if (bingoConfig.getModel() != 0) {
                boolean resetRedis = false;
                String odds_config1 = bingoConfig.getOddsConfig1();
                List<BingoConfigMainDto> confings = JsonUtil.fromJsonToList(odds_config1, BingoConfigMainDto.class);
                List<BingoConfigMainDto> dbconfings = StringUtils.isBlank(one.getOddsConfig1()) ? null
                        : JsonUtil.fromJsonToList(one.getOddsConfig1(), BingoConfigMainDto.class);
                // In model 1, every bet level must have non-negative income. Levels are compared
                // with the stored list by position; for example, stored bets [10, 20] and new bets
                // [10, 50] differ at position 1, so every player_bingo_pool_1 key is deleted.
                int i = 0;
                for (BingoConfigMainDto item : confings) {
                    if (item.getIncome() < 0) {
                        return BaseResponse.failedWithMsg(
                                "抽奖金额" + item.getBet() + "请重新填写，当前盈利为:" + item.getIncome());
                    }
                    if (dbconfings != null && i < dbconfings.size()) {
                        BingoConfigMainDto bingoConfigMainDto = dbconfings.get(i);
                        if (!bingoConfigMainDto.getBet().equals(item.getBet())) {
                            resetRedis = true;
                        }
                    }
                    i++;
                }
                if (resetRedis) {
                    redisUtil.delKeys("player_bingo_pool_1:*");
                }

            } else {
                // In model 0, the single odds entry must have non-negative income. The one pool
                // key is deleted only when the stored bet differs from the new one.
                String odds_config0 = bingoConfig.getOddsConfig0();
                BingoConfigMainDto bingoConfigMainDto = JsonUtil.fromJson(odds_config0, BingoConfigMainDto.class);
                BingoConfigMainDto dbConfig = StringUtils.isBlank(one.getOddsConfig0()) ? null
                        : JsonUtil.fromJson(one.getOddsConfig0(), BingoConfigMainDto.class);
                if (bingoConfigMainDto.getIncome() < 0) {
                    return BaseResponse.failedWithMsg("请重新填写，当前盈利为:" + bingoConfigMainDto.getIncome());
                }
                if (dbConfig != null && !dbConfig.getBet().equals(bingoConfigMainDto.getBet())) {
                    redisUtil.del("player_bingo_pool_0:0");
                }
            }
            updateById(bingoConfig);
            return BaseResponse.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return BaseResponse.failedWithMsg("格式错误");
        }
    }

    /**
     * Builds the model-0 pool only when redisUtil.get returns null for its key and the stored
     * config is model 0. synchronized keeps concurrent callers in this instance from building it
     * twice.
     */
    @Override
    public synchronized void createLotteryPool() {
        String key = "player_bingo_pool_0:0";
        Object o = redisUtil.get(key);
        if (o == null) {
            BallBingoConfig one = findOne();
            if (one.getModel() == 0) {
                String odds_config0 = one.getOddsConfig0();
                try {
                    BingoConfigMainDto bingoConfigMainDto = JsonUtil.fromJson(odds_config0, BingoConfigMainDto.class);
                    // 金额对应一个index，同一金额每个奖励算1index
                    List<BingoItemDto> bingos = new ArrayList<>();
                    int index = 0;
                    // Each entry with count > 0 adds count items that share one index; entries
                    // with count 0 add nothing and use no index. For example, counts [2, 0, 1]
                    // give indices 0, 0, 1.
                    for (BingoConfigDto item : bingoConfigMainDto.getData()) {
                        if (item.getCount() > 0) {
                            for (int i = 0; i < item.getCount(); i++) {
                                BingoItemDto citem = new BingoItemDto();
                                citem.setIndex(index);
                                citem.setMoney(bingoConfigMainDto.getBet());
                                citem.setBingoMoney(item.getBingoMoney());
                                citem.setModel(0);
                                bingos.add(citem);
                            }
                            index++;
                        }
                    }
                    // The pool is shuffled with TimeUtil.random before being stored, so pops
                    // return prizes in random order.
                    Collections.shuffle(bingos, TimeUtil.random);
                    redisUtil.listSet(key, bingos);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Pops the next prize for the mode. An empty pool triggers one rebuild and one more pop. The
     * result can still be null, for example when model 0 is requested but the stored config is not
     * model 0.
     */
    @Override
    public BingoItemDto getLotteryPool(Integer model, Integer money) {
        if (model == 0) {
            Object lpop = redisUtil.lpop("player_bingo_pool_0:" + model);
            if (lpop == null) {
                createLotteryPool();
                lpop = redisUtil.lpop("player_bingo_pool_0:" + model);
            }
            return (BingoItemDto) lpop;
        } else {
            Object lpop = redisUtil.lpop("player_bingo_pool_1:" + money);
            if (lpop == null) {
                createLotteryPool(money);
                lpop = redisUtil.lpop("player_bingo_pool_1:" + money);
            }
            return (BingoItemDto) lpop;
        }
    }

    /**
     * Builds the model-1 pool for one bet amount from the first config entry whose bet equals
     * money. If no entry matches, no pool is created and the draw returns null.
     */
    private synchronized void createLotteryPool(Integer money) {
        String key = "player_bingo_pool_1:" + money;
        Object o = redisUtil.get(key);
        if (o == null) {
            BallBingoConfig one = findOne();
            String odds_config0 = one.getOddsConfig1();
            try {
                List<BingoConfigMainDto> list = JsonUtil.fromJsonToList(odds_config0, BingoConfigMainDto.class);
                for (BingoConfigMainDto bingoConfigMainDto : list) {
                    if (!bingoConfigMainDto.getBet().equals(money)) {
                        continue;
                    }
                    // 金额对应一个index，同一金额每个奖励算1index
                    List<BingoItemDto> bingos = new ArrayList<>();
                    int index = 0;
                    for (BingoConfigDto item : bingoConfigMainDto.getData()) {
                        if (item.getCount() > 0) {
                            for (int i = 0; i < item.getCount(); i++) {
                                BingoItemDto citem = new BingoItemDto();
                                citem.setIndex(index);
                                citem.setMoney(bingoConfigMainDto.getBet());
                                citem.setBingoMoney(item.getBingoMoney());
                                citem.setModel(1);
                                bingos.add(citem);
                            }
                            index++;
                        }
                    }
                    Collections.shuffle(bingos, TimeUtil.random);
                    redisUtil.listSet(key, bingos);
                    break;
                }
            } catch (IOException e) {
            }

        }
    }

}
