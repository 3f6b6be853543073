/*
 * Declares a service for BallBingoRank on MyBatis-Plus IService, with paged search,
 * insert-or-update, lookup by player, and initRedis and autoAdd, which take no arguments.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBingoRank;
import com.evredor.ball.bean.dto.resp.SearchResponse;

public interface IBallBingoRankService extends IService<BallBingoRank> {

    /**
     * Despite its name, ballDeposit is a BallBingoRank and serves as the search filter.
     */
    SearchResponse<BallBingoRank> search(BallBingoRank ballDeposit, Integer pageNum, Integer pageSize);

    void insertOrUpdate(BallBingoRank ballBingoRank);

    void insertOrUpdateTest(BallBingoRank ballBingoRank);

    BallBingoRank findByPlayer(String player);

    void initRedis();

    void autoAdd();
}
