package com.evredor.ball.service.admin;

import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallRechargeStatis;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;

import java.text.ParseException;

/**
 * <p>
 *  服务类
 * </p>
 */
public interface IBallRechargeStatisService {

    /**
     * 充值统计新增
     *
     * @param o
     * @return int
     */
    int minsert(BallRechargeStatis o);

    /**
     * 充值统计修改
     *
     * @param o
     * @return int
     */
    int mupdate(BallRechargeStatis o);

    /**
     * 根据玩家进行查询
     *
     * @param player
     * @return
     */
    BallRechargeStatis findByPlayerId(BallPlayer player);

    /**
     * 数据报表初始创建表格
     */
    void initTable();

    /**
     * 创建表
     *
     * @param id
     */
    void createTable(Long id);

    /**
     * 充值相关的统计
     *
     * @param o
     */
    void rechargeStatis(BallLoggerRecharge o) throws ParseException;

    /**
     * 统计历史充值数据
     */
    void rechargeStatisHistory() throws ParseException;

    /**
     * 代理或会员中心，充值数据上报
     *
     * @param player
     * @param o
     * @return
     */
    BallRechargeStatis statisPlayerCenter(BallPlayer player, DataCenterRequest o);

    /**
     * 根据日期统计充值
     *
     * @param date
     */
    void rechargeStatisOnDay(String date) throws ParseException;

    /**
     * 根据日期统计充值
     * @param date
     * @param player
     */
	void rechargeStatisOnDay(String date, BallPlayer player) throws ParseException;

}
