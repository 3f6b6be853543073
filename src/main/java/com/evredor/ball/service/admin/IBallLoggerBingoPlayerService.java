package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerBingoPlayer;
import com.evredor.ball.bean.dto.resp.SearchResponse;

/**
 * <p>
 * 幸运大转盘玩家统计表 服务类
 * </p>
 */
public interface IBallLoggerBingoPlayerService extends IService<BallLoggerBingoPlayer> {

    /**
     * 搜索大转盘玩家抽奖统计
     * @param bingoPlayer   搜索条件
     * @param page      起始页数
     * @param size      每页显示数量
     */
    SearchResponse<BallLoggerBingoPlayer> search(BallLoggerBingoPlayer bingoPlayer, Integer page, Integer size);

    /**
     * 新增或更新
     */
    void insertOrUpdate(BallLoggerBingoPlayer entity);


    /**
     * Looks up by the player's id alone and returns a single record, not a list.
     */
    BallLoggerBingoPlayer findByPlayer(Long playerId);
}
