/*
 * Player-side access to bets through BallBetMapper: a by-id update and a sum of winnings and
 * stakes over settled bets in a time window.
 */
package com.evredor.ball.service.impl.player;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.mapper.BallBetMapper;
import com.evredor.ball.service.player.IPlayerBetService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PlayerBetServiceImpl implements IPlayerBetService {

    @Resource
    BallBetMapper betMapper;

    @Override
    public Boolean edit(BallBet bet) {
        return betMapper.updateById(bet) > 0;
    }

    @Override
    public BallBet statisHidden(long start, long end) {
        QueryWrapper<BallBet> query = new QueryWrapper<>();
        // The aliases match the entity's columns, so the sums are mapped onto winning_amount and
        // bet_money of the returned BallBet.
        query.select("IFNULL(sum(winning_amount), 0) winning_amount", "IFNULL(sum(bet_money), 0) bet_money");
        query.eq("status_settlement", 1);
        query.ge("settlement_time", start);
        // An end of 0 leaves the window open, summing everything settled since start.
        if (end != 0) {
            query.le("settlement_time", end);
        }
        // An aggregate without grouping always yields one row, its sums 0 when nothing matched.
        return betMapper.selectOne(query);
    }
}
