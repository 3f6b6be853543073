/*
 * Declares access to balance change records. It saves a record, finds an order's existing change
 * of one type so that a repeat settlement can be detected, and totals the changes per type over a
 * time range.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBalanceChange;

import java.util.List;

/**
 * <p>
 * 账变记录 服务类
 * </p>
 */
public interface IBallBalanceChangeService extends IService<BallBalanceChange> {

    boolean insert(BallBalanceChange balanceChange);

    /**
     * The change of the given type that a player already has for an order, or null. Callers use it
     * to tell whether an order was already settled.
     */
    BallBalanceChange findByPlayerOrderId(Integer type, String orderNo, Long playerId);

    /**
     * Sums changeMoney per balanceChangeType from start on; an end of 0 means no upper bound.
     */
    List<BallBalanceChange> statisHidden(Long start, Long end);
}
