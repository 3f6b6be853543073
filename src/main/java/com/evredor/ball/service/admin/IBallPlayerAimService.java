/*
 * Declares the service contract for BallPlayerAim records on top of MyBatis-Plus IService. It
 * offers single and batch inserts, a lookup by player id, username and game type, updates driven
 * by a BallBet, report statistics and a paged search per player.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerAim;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.req.report.ReportStandardRequest;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 游戏打码 服务类
 * </p>
 *
 */
public interface IBallPlayerAimService extends IService<BallPlayerAim> {

    BallPlayerAim insert(BallPlayerAim aim);
    BallPlayerAim findToday(String playerId,String username, Long gameType);
    /**
     * betAim returns nothing, while betAimMult also takes a BallSystemConfig and returns a
     * BallPlayerAim.
     */
    void betAim(BallBet bet);
    BallPlayerAim betAimMult(BallBet bet, BallSystemConfig config);
    BallPlayerAim statis(ReportStandardRequest request, BallPlayer player, Integer index, Integer count, BallSystemConfig config);
    SearchResponse<BallPlayerAim> search(BallPlayer player, Integer pageNo, Integer pageSize);
    int insertMult(List<BallPlayerAim> list);
    Object statisYmdByUsernames(String date);
    List<BallPlayerAim> statisToMonth();
}
