/*
 * Declares storage of per-game odds rows, adding a batch insert to the generic MyBatis-Plus
 * operations.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallGameLossPerCent;

import java.util.List;

public interface IBallGameLossPerCentService extends IService<BallGameLossPerCent> {

    /**
     * Saves the odds of a game in one batch; an empty list saves nothing.
     */
    boolean batchInsert(List<BallGameLossPerCent> list);
}
