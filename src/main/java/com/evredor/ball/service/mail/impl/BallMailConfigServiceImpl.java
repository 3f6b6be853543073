/*
 * Holds a single mail settings row, cached under key 'one' in "ball_mail_config". init writes a
 * default row with a subject and a text template when none is found, and edit updates the row and
 * clears the cache.
 */
package com.evredor.ball.service.mail.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallMailConfig;
import com.evredor.ball.mapper.BallMailConfigMapper;
import com.evredor.ball.service.mail.IBallMailConfigService;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class BallMailConfigServiceImpl extends ServiceImpl<BallMailConfigMapper, BallMailConfig> implements IBallMailConfigService {

    /**
     * A null result is not cached, so an empty table is queried again on the next call.
     */
    @Cacheable(value = "ball_mail_config", key = "'one'", unless = "#result == null")
   @Override
    public BallMailConfig getApiConfig() {
        BallMailConfig one = getOne(new QueryWrapper<>());
        return one;
    }

    @Override
    public void init() {
        // Called on this object, so Spring's proxy-based cache advice does not run and the
        // database is queried directly.
        BallMailConfig systemConfig = getApiConfig();
        if (systemConfig == null) {
            // The {0} in the text is a placeholder for the verification code.
            BallMailConfig save = BallMailConfig.builder().apiType(1).subject("theme").text("Your verification code is {0}, please ignore this message unless you operate by yourself").build();
            save(save);
        }
    }

    @CacheEvict(value = "ball_mail_config", key = "'one'")
    @Override
    public Boolean edit(BallMailConfig systemConfig) {
        updateById(systemConfig);
        return true;
    }
}
