package com.evredor.ball.service.player;

import com.evredor.ball.bean.dao.BallBet;

/**
 * <p>
 * 玩家注单 服务类
 * </p>
 */
public interface IPlayerBetService {

    /**
     * Saves the non-null fields of bet onto the row with its id; true when a row changed.
     */
    Boolean edit(BallBet bet);

    /**
     * Totals of the settled bets (status_settlement 1) whose settlement time is at or after start
     * and, unless end is 0, at or before end: winningAmount and betMoney hold the sums, 0 when
     * there are none.
     */
    BallBet statisHidden(long start, long end);
}
