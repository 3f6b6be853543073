/*
 * Lists games for the player side through IBallGameService, judged by start time against the
 * current clock.
 */
package com.evredor.ball.service.impl.player;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.player.IPlayerGameService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PlayerGameServiceImpl implements IPlayerGameService {

    @Resource
    private IBallGameService gameService;

    @Override
    public List<BallGame> findUnStart() {
        QueryWrapper<BallGame> query = new QueryWrapper<>();
        query.eq("status", 1);
        query.gt("start_time", System.currentTimeMillis());
        query.orderByAsc("start_time");
        return gameService.list(query);
    }

    @Override
    public List<BallGame> findUnfinish(int status) {
        QueryWrapper<BallGame> query = new QueryWrapper<>();
        query.eq("status", status);
        query.le("start_time", System.currentTimeMillis());
        query.isNull("home_full");
        query.orderByAsc("start_time");
        return gameService.list(query);
    }
}
