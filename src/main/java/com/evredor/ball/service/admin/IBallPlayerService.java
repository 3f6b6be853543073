package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdminConfig;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 会员 服务类
 * </p>
 */
public interface IBallPlayerService extends IService<BallPlayer> {

    /**
     * Players by exact username and account type (each only when set), oldest first.
     *
     * @param noCount true skips the total count, for callers that page until an empty page
     */
    SearchResponse<BallPlayer> search(BallPlayer query, int pageNo, int pageSize, boolean noCount);

    /**
     * Writes the non-null fields of edit by id, without the version check and without dropping
     * the Redis copy (see PlayerServiceImpl.deletePlayerKeys).
     */
    boolean editOnly(BallPlayer edit);

    /**
     * 顶级代理: every player at rank 1.
     */
    List<BallPlayer> findProxys();

    /**
     * The player and the players up to three levels below him.
     */
    List<BallPlayer> threePlayer(BallPlayer player);

    /**
     * How many players sit up to three levels below the player.
     */
    long countThreePlayer(BallPlayer player);

    /**
     * Unwatched players below the config's proxy player whose team and direct subordinates reach
     * the config's groupSize and subSize; they are marked watched.
     */
    List<BallPlayer> findPlayerByWatch(BallAdminConfig adminConfig);

    /**
     * Records which payment detail the player changed last, index into
     * CommonContant.EDIT_PAY_STRING.
     */
    void setEditPay(BallPlayer player, int type);

    /**
     * Builds a login token for every enabled player and returns them by username.
     */
    BaseResponse createAllUserToken();

    /**
     * Every player below the named player, empty when the name is unknown.
     */
    List<BallPlayer> getAllSubUsers(String username);

    /**
     * Pays each enabled real player his VIP level's daily reward, once per day.
     */
    void dayReward();

    /**
     * Sum of the real players' balances, in the balance field.
     */
    BallPlayer statisTotal();
}
