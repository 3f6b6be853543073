package com.evredor.ball.service.admin;

import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallBetStatis;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;

import java.text.ParseException;
import java.util.Map;

/**
 * betStatis, betStatisHistory and betStatisOnDay declare ParseException, so text parsing failures
 * reach the caller as a checked exception. betStatisOnDay takes its day as a String. betStatis
 * works on a caller-supplied map keyed by Long, and minsert and mupdate return an int.
 */
public interface IBallBetStatisService {


    /**
     * 保存
     *
     * @param betStatis betStatis
     * @return int
     */
    int minsert(BallBetStatis betStatis);

    /**
     * 更新
     *
     * @param betStatis betStatis
     * @return int
     */
    int mupdate(BallBetStatis betStatis);

    /**
     * 根据用户查找记录
     *
     * @param player player
     * @return BallBetStatis
     */
    BallBetStatis findByPlayerId(BallPlayer player);

    /**
     * 初始化数据
     */
    void initTable();

    /**
     * 创建表
     *
     * @param id id
     */
    void createTable(Long id);

    /**
     * 数据统计
     *
     * @param map betStatis
     * @param bet bet
     */
    void betStatis(Map<Long, BallBetStatis> map, BallBet bet) throws ParseException;

    /**
     * 数据统计
     */
    void betStatisHistory() throws ParseException;

    /**
     * 统计个中心显示数据
     *
     * @param players player
     * @param request request
     * @return BallBetStatis
     */
    BallBetStatis statisPlayerCenter(BallPlayer players, DataCenterRequest request);

    /**
     * 统计某天数据数据
     *
     * @param days days
     */
    void betStatisOnDay(String days) throws ParseException;
}
