package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.mapper.BallApiConfigMapper;
import com.evredor.ball.service.admin.IBallApiConfigService;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * Keeps a single API config row, creating an empty one the first time it is read. The row is
 * cached under ball_api_config with the key 'one', and edit and test evict that key so the next
 * read reloads from the database.
 */
@Service
public class BallApiConfigServiceImpl extends ServiceImpl<BallApiConfigMapper, BallApiConfig> implements IBallApiConfigService {

    @Override
    @Cacheable(value = "ball_api_config", key = "'one'", unless = "#result==null")
    public BallApiConfig getApiConfig() {
        BallApiConfig one = getOne(new QueryWrapper<BallApiConfig>().last("limit 1"));
        if (one == null) {
            // init stores a row holding only createdAt, and the second read returns that row.
            init();
            one = getOne(new QueryWrapper<BallApiConfig>().last("limit 1"));
        }
        return one;
    }

    @Override
    public void init() {
        save(BallApiConfig.builder().createdAt(System.currentTimeMillis()).build());
    }

    @Override
    @CacheEvict(value = "ball_api_config", key = "'one'")
    public Boolean edit(BallApiConfig request) {
        request.setUpdatedAt(System.currentTimeMillis());
        // The row is chosen by request's id; the cached copy is evicted after the method returns.
        return updateById(request);
    }

    @Override
    @CacheEvict(value = "ball_api_config", key = "'one'")
    public void test() {
    }
}
