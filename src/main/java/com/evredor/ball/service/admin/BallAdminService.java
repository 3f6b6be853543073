/*
 * Declares admin account operations on top of the generic MyBatis-Plus service. They resolve the
 * signed-in admin from a token or from the request's token header, find the admins bound to player
 * accounts or acting as proxies, and read an admin's config.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallAdminConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface BallAdminService extends IService<BallAdmin> {

    /**
     * The admin that the token names, or null.
     */
    BallAdmin getCurrentUser(String token);

    /**
     * The admin named by the request's "token" header, or null.
     */
    BallAdmin getCurrentUser(HttpServletRequest request);

    /**
     * The first admin bound to the player account, or null.
     */
    BallAdmin findByPlayer(String playerName);

    List<BallAdmin> findByPlayername(String playerName);

    /**
     * The proxies: admins other than role 1 bound to a player account.
     */
    List<BallAdmin> findProxy();

    BallAdminConfig getAdminConfig(BallAdmin admin);
}
