/*
 * Stores the site-wide system configuration as a single row and caches it under one fixed key.
 * getSystemConfig loads the first row and caches it when found. edit stamps and updates a row,
 * then evicts that key so the next read reloads from the database.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.mapper.BallSystemConfigMapper;
import com.evredor.ball.service.admin.IBallSystemConfigService;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class BallSystemConfigServiceImpl extends ServiceImpl<BallSystemConfigMapper, BallSystemConfig> implements IBallSystemConfigService {

    @Override
    @Cacheable(value = "ball_system_config", key = "'one'", unless = "#result==null")
    public BallSystemConfig getSystemConfig() {
        return getOne(new QueryWrapper<BallSystemConfig>().last("limit 1"));
    }

    @Override
    @CacheEvict(value = "ball_system_config", key = "'one'")
    public Boolean edit(BallSystemConfig systemConfig) {
        systemConfig.setUpdatedAt(System.currentTimeMillis());
        return updateById(systemConfig);
    }
}
