/*
 * Declares the service contract for BallLoggerLogin records on top of the MyBatis-Plus IService
 * CRUD methods. It adds paged and unpaged searches, an insert, and lookups by player or by two
 * strings.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerLogin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 登录日志 服务类
 * </p>
 *
 */
public interface IBallLoggerService extends IService<BallLoggerLogin> {

    SearchResponse<BallLoggerLogin> search(BallLoggerLogin model, Integer pageNo, Integer pageSize);

    List<BallLoggerLogin> search(BallLoggerLogin model);

    BallLoggerLogin insert(BallLoggerLogin model);

    BallLoggerLogin findPlayerLastLogin(BallPlayer player);

    BallLoggerLogin findPlayerLast2Login(BallPlayer player);

    BallLoggerLogin search(String username, String ipaddr);

    /**
     * Declared void, so any result reaches callers only through side effects or exceptions.
     */
    void isNewDevices(BallPlayer player);
}
