/*
 * Defines the incentive count operations: insert and update of a count row, a combined
 * insert-or-accumulate in mstatis, lookup of one player's row or all rows in a table, and creation
 * of the split tables.
 */
package com.evredor.ball.service.incentive;

import com.evredor.ball.bean.dao.BallIncentiveStatis;
import com.evredor.ball.bean.dao.BallPlayer;

import java.util.List;

public interface IBallIncentiveStatisService {

    /**
     * 保存额度统计
     *
     * @param betStatis
     * @return
     */
    int minsert(BallIncentiveStatis betStatis);

    /**
     * 更新额度统计
     *
     * @param betStatis
     * @return
     */
    int mupdate(BallIncentiveStatis betStatis);

    /**
     * Writes the given row into the table chosen from the player's superTree and returns the
     * affected count, 0 on failure.
     */
    int updateOnly(BallIncentiveStatis betStatis,BallPlayer player);

    /**
     * 保存额度统计
     *
     * @param betStatis
     * @return
     */
    BallIncentiveStatis mstatis(BallPlayer player, BallIncentiveStatis betStatis);

    /**
     * 根据玩家id查找出
     *
     * @param player
     * @return
     */
    BallIncentiveStatis findByPlayerId(BallPlayer player);

    /**
     * 表自动创建
     */
    void initTable();

    void createTable(Long pid);

    List<BallIncentiveStatis> findAll(BallPlayer player);
}
