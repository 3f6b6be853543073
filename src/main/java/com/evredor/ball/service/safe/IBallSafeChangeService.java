/*
 * Declares the service for safe balance change records on top of MyBatis-Plus IService CRUD. It
 * provides paged search with or without a player, insert, edit, lookups by type and order id
 * (optionally narrowed by player id), and a statisHidden query that takes a player id and a
 * creation time.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

public interface IBallSafeChangeService extends IService<BallSafeChange> {

    SearchResponse<BallSafeChange> search(BallPlayer ballPlayer, BallSafeChange record, Integer pageNum, Integer pageSize);

    SearchResponse<BallSafeChange> search(BallSafeChange record, Integer pageNum, Integer pageSize);

    boolean insert(BallSafeChange record);

    BallSafeChange findByOrderId(Integer type, String oid);


    /**
     * Adds the player id to the type and order id lookup, so the same order id can resolve per
     * player.
     */
    BallSafeChange findByPlayerOrderId(Integer type,String oid,Long playerId);
    Boolean edit(BallSafeChange ballSafeChange);

    List<BallSafeChange> statisHidden(Long playerId, Long createdAt);
}
