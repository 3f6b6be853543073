package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerRebate;
import com.evredor.ball.bean.dao.BallPlayer;

/**
 * <p>
 * 充值返利记录 服务类
 * </p>
 */
public interface IBallLoggerRebateService extends IService<BallLoggerRebate> {

    /**
     * Saves the row and returns it with its id.
     */
    BallLoggerRebate insert(BallLoggerRebate rebate);

    /**
     * One rebate of this deposit policy type the player received, or null when there is none.
     */
    BallLoggerRebate findByType(Long playerId, Integer type);

    /**
     * One rebate earned by the named player's deposits, or null when there is none.
     */
    BallLoggerRebate findByFromName(String fromName);

    /**
     * Queues a notice of a paid rebate for the Telegram deposit chat.
     */
    void sendPlayerChat(BallLoggerRebate rebate, BallPlayer player);
}
