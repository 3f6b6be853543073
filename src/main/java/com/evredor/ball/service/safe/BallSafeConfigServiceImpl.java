/*
 * Keeps the single safe-box configuration row. findOne reads the first row, seeds a default row
 * when the table is empty, and caches the result under one fixed key. edit sorts and checks the
 * reward tiers, stores them as JSON, and evicts that cache entry.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.bean.dto.model.SafeRewardConfigDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallSafeConfigMapper;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * 保险箱配置
 */
@Service
public class BallSafeConfigServiceImpl extends ServiceImpl<BallSafeConfigMapper, BallSafeConfig> implements IBallSafeConfigService {
    @Autowired
    RedisUtil redisUtil;

    @Override
    public BallSafeConfig init() {
        BallSafeConfig build = BallSafeConfig.builder()
                .rate("86")
                .build();

        save(build);
        return build;
    }

    /**
     * The unless clause keeps a null result out of the cache, so a later call reads the table
     * again.
     */
    @Override
    @Cacheable(value = "ball_safe_config", key = "'one'", unless = "#result==null")
    public BallSafeConfig findOne() {
        BallSafeConfig one = this.getOne(new QueryWrapper<>());
        // An empty table is seeded by init and then re-read, so the returned row is the stored
        // one.
        if (one == null) {
            this.init();
            one = this.getOne(new QueryWrapper<>());
        }
        return one;
    }

    /**
     * The cache entry is evicted even when validation fails or an exception is caught, because the
     * method still returns normally.
     */
    @Override
    @CacheEvict(value = "ball_safe_config", key = "'one'")
    public BaseResponse edit(BallSafeConfig bingoConfig) {
        try {

            bingoConfig.setUpdatedAt(System.currentTimeMillis());
            // Tiers are sorted by ascending min, so the stored JSON keeps that order.
            Collections.sort(bingoConfig.getOdds(), (o1, o2) -> {
                return o1.getMin() - o2.getMin();
            });
            Set<String> set = new HashSet<String>();
            for (SafeRewardConfigDto item : bingoConfig.getOdds()) {
                // min and max are joined into a key to find duplicate tiers: two tiers both 10 to
                // 50 give "1050", the set size 1 differs from the list size 2, and code 103 is
                // returned.
                set.add(item.getMin() + "" + item.getMax());
            }
            if (bingoConfig.getOdds().size() != set.size()) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e21"));
            }
            bingoConfig.setRewardConfig(JsonUtil.toJson(bingoConfig.getOdds()));
            updateById(bingoConfig);
            return BaseResponse.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return BaseResponse.failedWithMsg("format error");
        }
    }

}
