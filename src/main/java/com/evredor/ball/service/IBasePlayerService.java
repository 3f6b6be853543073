/*
 * Declares player lookups and writes on top of the generic MyBatis-Plus service. Reads that may be
 * served from the Redis copy are kept apart from reads that always go to the database. A versioned
 * edit drops that copy after it writes.
 */
package com.evredor.ball.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * <p>
 * 会员基础读写, with the Redis copy of each player
 * </p>
 */
public interface IBasePlayerService extends IService<BallPlayer> {

    /**
     * The player by id, from the Redis copy when there is one; null when the id is null or unknown.
     */
    BallPlayer findById(Long id);

    /**
     * The player read from the database, bypassing the Redis copy.
     */
    BallPlayer findByIdNoCache(Long id);

    /**
     * Null for a blank name. Otherwise the implementation returns the matching row with the lowest
     * id, read from the database and never from Redis.
     */
    BallPlayer findByUsername(String username);

    BallPlayer findByUserId(Long userId);

    BallPlayer findByEmail(String email);

    /**
     * Writes the non-null fields of edit to the row of edit's id (old's id when edit has none),
     * provided the row's version still equals edit's version (old's when edit has none), and
     * moves the version on by one. The Redis copy is dropped either way, so a caller that lost
     * the race reads the current row on its retry.
     *
     * @return whether a row was changed
     */
    boolean editAndClearCache(BallPlayer edit, BallPlayer old);

    /**
     * Flags the player as an 打水 (rebate farming) account.
     */
    BaseResponse setDaShui(String username);
}
