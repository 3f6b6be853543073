/*
 * Creates and edits game records and stamps their creation and update times.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallGameMapper;
import com.evredor.ball.service.admin.IBallGameService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 赛事 服务实现类
 * </p>
 */
@Service
public class BallGameServiceImpl extends ServiceImpl<BallGameMapper, BallGame> implements IBallGameService {

    @Override
    public BallGame insert(BallGame game) {
        // A creation time given by the caller is kept; only a null one is set to now.
        if (game.getCreatedAt() == null) {
            game.setCreatedAt(System.currentTimeMillis());
        }
        save(game);
        return game;
    }

    @Override
    public BaseResponse edit(BallGame game) {
        // updatedAt is always overwritten. A false updateById, as when no row has that id, gives a
        // failure response with the message fail.
        game.setUpdatedAt(System.currentTimeMillis());
        return updateById(game) ? BaseResponse.SUCCESS : BaseResponse.failedWithMsg("fail");
    }
}
