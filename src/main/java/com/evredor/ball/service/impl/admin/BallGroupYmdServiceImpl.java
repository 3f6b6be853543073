/*
 * Reads and writes per-day group records keyed by player name, ymd and type, plus a single group
 * configuration row kept through BallGroupConfMapper. The first time getConf finds no
 * configuration row, it creates an empty one, which editConf then updates by id.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallGroupConf;
import com.evredor.ball.bean.dao.BallGroupYmd;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallGroupConfMapper;
import com.evredor.ball.mapper.BallGroupYmdMapper;
import com.evredor.ball.service.admin.BallGroupYmdService;
import com.evredor.ball.utils.RedisUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
public class BallGroupYmdServiceImpl extends ServiceImpl<BallGroupYmdMapper, BallGroupYmd> implements BallGroupYmdService {
    @Resource
    BallGroupConfMapper groupConfMapper;

    @Resource
    RedisUtil redisUtil;

    @Override
    public BallGroupYmd findByYmdAndPlayer(String playerName, String ymd, Integer type){
        QueryWrapper queryWrapper = new QueryWrapper();

        queryWrapper.eq("player_name",playerName);
        queryWrapper.eq("ymd",ymd);
        queryWrapper.eq("type",type);
        // getOne is called without a flag, so each player, ymd and type combination is expected to
        // match at most one row.
        BallGroupYmd one = getOne(queryWrapper);
        return one;
    }

    /**
     * Returns true when no row exists for the given ymd and false when at least one does; limit 1
     * keeps the check to a single row.
     */
    @Override
    public boolean findByYmd(String ymd) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("ymd",ymd);
        queryWrapper.last("limit 1");
        BallGroupYmd one = getOne(queryWrapper);
        return one==null;
    }

    @Override
    public BallGroupYmd insert(BallGroupYmd groupYmd) {
        save(groupYmd);
        return groupYmd;
    }

    @Override
    public BaseResponse editConf(BallGroupConf ballGroupConf) {
        groupConfMapper.updateById(ballGroupConf);
        // SUCCESS is returned whatever updateById reports.
        return BaseResponse.SUCCESS;
    }

    @Override
    public BaseResponse getConf() {
        QueryWrapper queryWrapper = new QueryWrapper();

        // An empty wrapper selects from the whole table, so only one configuration row is
        // expected.
        BallGroupConf ballGroupConf1 = groupConfMapper.selectOne(queryWrapper);
        if (ballGroupConf1==null){
            // When none exists, a row with empty config1 and config2 is inserted and returned,
            // giving editConf an id to update.
            ballGroupConf1 = BallGroupConf.builder()
                    .config1("")
                    .config2("")
                    .build();
            groupConfMapper.insert(ballGroupConf1);
        }

        return BaseResponse.successWithData(ballGroupConf1);
    }

    @Override
    public BaseResponse delete(String ym) {
        QueryWrapper queryWrapper = new QueryWrapper();
        // Removes every row for that ymd across all players and types.
        queryWrapper.eq("ymd",ym);
        remove(queryWrapper);
        return BaseResponse.SUCCESS;
    }
}
