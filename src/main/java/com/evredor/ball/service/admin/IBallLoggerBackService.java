package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerBack;

import java.util.List;

/**
 * <p>
 * 返利记录 服务类
 * </p>
 */
public interface IBallLoggerBackService extends IService<BallLoggerBack> {

    /**
     * Rebate totals of the day ymd (yyyy-MM-dd), one per player: playerId, ymd and money set.
     */
    List<BallLoggerBack> statisYestoday(String ymd);

    /**
     * Pays out the pending rebates of the last settlement week.
     */
    void settlementOnWeek();
}
