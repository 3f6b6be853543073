package com.evredor.ball.service.player;

import com.evredor.ball.bean.dao.BallPlayer;

/**
 * The two constants reuse the HTTP status numbers 402 and 403 as result codes for a bad token and
 * a barred player.
 */
public interface AuthPlayerService {
    /**
     * token错误
     */
    int TOKEN_INVALID = 402;
    /**
     * 用户被禁止
     */
    int PLAYER_INVALID = 403;

    /**
     * 生成user token
     *
     * @param user
     */
    String buildToken(BallPlayer user);

    /**
     * 检查用户权限
     *
     * @param token
     * @param url
     */
    int checkAuth(String token, String url);

    /**
     * 获取当前登录的用户信息
     */
    BallPlayer getUserFromToken(String token);

    /**
     * 清理权限当前使用token
     */
    void clearAuth(BallPlayer user);

    /**
     * 清理当前登录用户信息
     */
    void clearCurrentUser();

}
