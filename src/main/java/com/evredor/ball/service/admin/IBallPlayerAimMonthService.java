/*
 * Declares the service contract for BallPlayerAimMonth records on top of MyBatis-Plus IService. It
 * offers single and batch writes, a paged search per player, a lookup by primitive player id, and
 * statistics built from a player and a BallSystemConfig.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerAimMonth;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

public interface IBallPlayerAimMonthService extends IService<BallPlayerAimMonth> {

    void insertOrUpdate(BallPlayerAimMonth aim);
    SearchResponse<BallPlayerAimMonth> search(BallPlayer player, Integer pageNo, Integer pageSize);
    BallPlayerAimMonth findByPlayerId(long playerId);
    int insertMult(List<BallPlayerAimMonth> listAim);
    void init();
    void initFirstDayOfMonth();
    long statisAim(BallPlayer player, BallSystemConfig config);
    /**
     * Takes a raw JWT string instead of a BallPlayer and wraps its result in a BaseResponse.
     */
    BaseResponse statisAimByUsername(String jwt);
}
