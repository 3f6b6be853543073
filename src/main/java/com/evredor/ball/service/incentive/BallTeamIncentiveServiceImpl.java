/*
 * Manages a single team incentive settings row, cached under the key 'one' in
 * "ball_team_incentive". findOne returns that row and creates a default one first if the table is
 * empty. edit sorts the reward tiers by player count, rejects repeated tiers and stores them as
 * JSON in rules before updating the row and clearing the cache.
 */
package com.evredor.ball.service.incentive;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallTeamIncentiveMapper;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class BallTeamIncentiveServiceImpl extends ServiceImpl<BallTeamIncentiveMapper, BallTeamIncentive> implements IBallTeamIncentiveService {

    @Override
    public BallTeamIncentive insert(BallTeamIncentive commissionRecharge) {
        commissionRecharge.setCreatedAt(System.currentTimeMillis());
        save(commissionRecharge);
        return commissionRecharge;
    }

    @Cacheable(value = "ball_team_incentive", key = "'one'", unless = "#result==null")
   @Override
    public BallTeamIncentive findOne() {
        BallTeamIncentive one = getOne(new QueryWrapper<>());
        if (one == null) {
            // Default settings when none exist: aimDays 7, aimMoney 200, auto and status 0; the
            // row is then reread so the returned object comes from the database.
            insert(BallTeamIncentive.builder().aimDays(7).aimMoney(200).auto(0).status(0).build());
            one = getOne(new QueryWrapper<>());
        }
        return one;
    }

    /**
     * The entry is evicted after the method returns, so it is cleared even when a failure response
     * is returned.
     */
    @CacheEvict(value = "ball_team_incentive", key = "'one'")
    @Override
    public BaseResponse edit(BallTeamIncentive commissionRecharge) {
        try {
            commissionRecharge.setUpdatedAt(System.currentTimeMillis());
            // Tiers are ordered by ascending player count, e.g. 10 then 5 becomes 5 then 10,
            // before being written to rules.
            Collections.sort(commissionRecharge.getOdds(), (o1, o2) -> o1.getPlayers().intValue() - o2.getPlayers().intValue());

            Set<String> set = new HashSet<>();
            for (TeamIncentiveDto item : commissionRecharge.getOdds()) {
                set.add(item.getPlayers() + "" + item.getReward());
            }
            // A set smaller than the list means two tiers share the same players-and-reward key,
            // and the edit is refused with code 103.
            if (commissionRecharge.getOdds().size() != set.size()) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e21"));
            }
            commissionRecharge.setRules(JsonUtil.toJson(commissionRecharge.getOdds()));
            updateById(commissionRecharge);
        } catch (Exception ex) {
            return BaseResponse.failedWithMsg("system error");
        }
        return BaseResponse.SUCCESS;
    }
}
