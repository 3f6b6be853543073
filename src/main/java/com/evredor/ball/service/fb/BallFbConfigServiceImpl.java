/*
 * Keeps one shared BallFbConfig row behind a Spring cache named ball_fb_config with key 'one'.
 * findOne reads that row, inserting a default row first when the table is empty. edit writes
 * changes and evicts the entry, so the next findOne reloads from the database.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.fb.BallFbConfigMapper;
import com.evredor.ball.utils.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
public class BallFbConfigServiceImpl extends ServiceImpl<BallFbConfigMapper, BallFbConfig> implements IBallFbConfigService {

    @Autowired
    RedisUtil redisUtil;

    @Override
    public BallFbConfig init() {
        // The default row sets only rate, to "5".
        BallFbConfig build = BallFbConfig.builder().rate("5")
                .build();
        save(build);
        return build;
    }

    @Override
    @Cacheable(value = "ball_fb_config", key = "'one'", unless = "#result==null")
    public BallFbConfig findOne() {
        // getOne with an empty wrapper expects at most one row; MyBatis-Plus throws when the table
        // holds more.
        BallFbConfig fbConfig = getOne(new QueryWrapper<>());
        if (fbConfig == null){
            init();
            // Re-reads after init so the value returned, and cached, is the stored row.
            fbConfig = getOne(new QueryWrapper<>());
        }
        return fbConfig;
    }

    @Override
    @CacheEvict(value = "ball_fb_config", key = "'one'")
    public BaseResponse edit(BallFbConfig bingoConfig){
        try {
            bingoConfig.setUpdatedAt(System.currentTimeMillis());
            updateById(bingoConfig);
            return BaseResponse.SUCCESS;
        } catch (Exception e) {
            // The exception is swallowed, so the method returns normally with the failure response
            // and the cache entry is still evicted.
            e.printStackTrace();
        }
        return BaseResponse.failedWithMsg("format error");
    }
}
