/*
 * Declares the service for merchant transaction change records: two paged searches, insert, two
 * lookups by change type and order number, and edit.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dto.resp.SearchResponse;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallPlayerMerChangeService extends IService<BallPlayerMerChange> {

    //根据玩家id查询商家交易记录
    SearchResponse<BallPlayerMerChange> search(BallPlayer player, BallPlayerMerChange queryParam, Integer pageNo, Integer pageSize);

    //后台查询商家交易记录
    SearchResponse<BallPlayerMerChange> search(BallPlayerMerChange queryParam, Integer pageNo, Integer pageSize);

    boolean insert(BallPlayerMerChange ballPlayerMerChange);

    BallPlayerMerChange findByOrderId(Integer type, String orderId);

    /**
     * Adds the player id to the match; the implementation above returns the first row rather than
     * throwing on duplicates.
     */
    BallPlayerMerChange findByPlayerOrderId(Integer changeType, String orderNo, Long playerId);

    Boolean edit(BallPlayerMerChange balanceChange);

}
