package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.List;

/**
 * <p>
 * 注单 服务类
 * </p>
 */
public interface IBallBetService extends IService<BallBet> {

    /**
     * One page of bets in id order, without a total count. The query's set fields filter:
     * statusSettlement, playerId and gameId by equality, id as an exclusive lower bound, and
     * startTime / settlementTime as the inclusive / exclusive bounds of the creation time.
     */
    List<BallBet> searchNoCount(BallBet query, int pageSize);

    /**
     * Total stake of the bets not opened yet; betMoney is 0 when there are none.
     */
    BallBet statisNotOpen();

    /**
     * Reports the player's hedged bets (a straight and a reverse bet on the same odds line).
     */
    BaseResponse checkRebate(String playerName);

    /**
     * Checks the player's bets for hedging and sets the player's 打水 flag to the result.
     */
    BaseResponse checkRebateReset(BallPlayer player);

    /**
     * Writes the missing rebates of the game's settled bets.
     */
    void betOpenRepairBack(Long gameId);

    /**
     * Settles and pays out the unsettled bets of the game (by its id) once its score is saved.
     * isHand tells a settlement started by hand from an automatic one (手动 / 自动 in remarks).
     */
    void betOpen(BallGame game, boolean isHand);
}
