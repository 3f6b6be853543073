package com.evredor.ball.service.player;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallCommissionRecharge;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * 玩家端 服务类
 * </p>
 */
public interface IPlayerService {

    /**
     * The player whose token the request carries in its "token" header.
     *
     * @throws TokenInvalidedException when the header is missing or the token does not resolve
     * @throws PlayerDisabledException when the player is disabled (status 2)
     */
    BallPlayer getCurrentUser(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException;

    /**
     * The player's agents, for the client to show whom to contact: data is a map with
     * superiorName and topUsername.
     */
    BaseResponse getPlayerServices(BallPlayer player);

    /**
     * Fills in the top and first-level agent names from the player's superTree and saves the
     * recharge order.
     */
    BallLoggerRecharge rechargeEditSuperName(BallPlayer player, BallLoggerRecharge recharge);

    /**
     * Recharge commission for a credited deposit (recharge carries the depositor's playerId,
     * moneySys, payId, orderNo and, in moneyMin, 1 when the depositor's deposits earned no rebate
     * yet).
     */
    void playerRecharge(BallLoggerRecharge recharge, BallCommissionRecharge commissionRecharge);
}
