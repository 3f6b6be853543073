package com.evredor.ball.service.player;

import com.evredor.ball.bean.dao.BallGame;

import java.util.List;

/**
 * The games as the players' side and the game jobs see them.
 */
public interface IPlayerGameService {

    /**
     * Games of status 1 that have not started, by start time.
     */
    List<BallGame> findUnStart();

    /**
     * Started games of the given status without a full-time score, oldest start first.
     */
    List<BallGame> findUnfinish(int status);
}
