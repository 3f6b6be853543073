/*
 * Service contract for BallLoggerBackYmd records, adding to MyBatis-Plus IService CRUD a paged
 * search, lookup by player and date string, single and batch insert, edit, and day, week and
 * per-player total aggregation.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerBackYmd;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 打水流水每日统计表 服务类
 * </p>
 */
public interface IBallLoggerBackYmdService extends IService<BallLoggerBackYmd> {

    /**
     * 打水流水每日统计表
     * @param ballPlayer
     * @param page
     * @param size
     */
    SearchResponse<BallLoggerBackYmd> search(BallPlayer ballPlayer, Integer page, Integer size);

    /**
     * Both keys are needed: one player id plus one ymd string picks out a single record.
     */
    BallLoggerBackYmd findByPlayerAndYmd(Long playerId,String ymd);

    /**
     * Batch form of insert; it returns an int rather than a boolean.
     */
    int insertMult(List<BallLoggerBackYmd> loggerBackList);

    /**
     * The day to aggregate is passed as a string, and success comes back as a boolean.
     */
    boolean dayStatis(String symd);

    /**
     * Aggregates one player over an explicit list of day strings into a long total.
     */
    long weekStatis(BallPlayer player, List<String> days);

    /**
     * 根据用户ID统计
     */
    long totalStatis(Long player);

    /**
     * 清除统计key
     */
    void clearStatisKey();

    /**
     * Declared apart from the inherited IService save.
     */
    boolean insert(BallLoggerBackYmd loggerBackYmd);

    /**
     * Declared apart from the inherited IService updateById.
     */
    boolean edit(BallLoggerBackYmd loggerBackYmd);
}
