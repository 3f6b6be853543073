/*
 * Declares VIP level lookup by level number, and recomputes players' vipLevel from their
 * cumulative top-up, either for every real player or for one player given by an id string.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallVip;

/**
 * <p>
 * VIP等级 服务类
 * </p>
 */
public interface IBallVipService extends IService<BallVip> {

    BallVip findByLevel(Integer level);

    /**
     * Sets every real player's vipLevel to the highest level his cumulative top-up reaches (0
     * below all of them).
     */
    void checkLevel();

    /**
     * The same for one player; an id that is not a number or not a player changes nothing.
     */
    void checkLevel(String playerId);
}
