/*
 * Declares game record operations: inserting a game and getting it back, and saving partial edits,
 * beside the generic MyBatis-Plus operations.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * <p>
 * 赛事 服务类
 * </p>
 */
public interface IBallGameService extends IService<BallGame> {

    BallGame insert(BallGame game);

    /**
     * Saves the non-null fields of game onto the row with its id; code 200 when a row changed.
     */
    BaseResponse edit(BallGame game);
}
