/*
 * Service contract for per-player BallLoggerCalendar records, on top of MyBatis-Plus IService
 * CRUD. It covers setting up a player's record, reading it by player, by timestamp or as a list by
 * player id, updating one day's view value, and counting consecutive days under a
 * BallSystemConfig. The two updateDayView overloads are not interchangeable: one takes the time
 * first and returns an int, the other takes a player id and a player, puts the time last and
 * returns nothing.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerCalendar;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;

import java.util.List;

/**
 * <p>
 * 用户签到记录表 服务类
 * </p>
 */
public interface IBallLoggerCalendarService extends IService<BallLoggerCalendar> {


    /**
     * Takes only a player and no date, so the month it sets up is chosen inside the
     * implementation.
     */
    BallLoggerCalendar initToMonth(BallPlayer player);

    /**
     * 更新view字段 为 view
     */
    int updateDayView(long time, BallPlayer player, String day, int view);

    /**
     * 根据用户查询
     */
    BallLoggerCalendar findByPlayer(BallPlayer player);

    /**
     * 根据time对应的时间 获取数据记录
     * @param player
     * @param time
     */
    BallLoggerCalendar findByTime(BallPlayer player, long time);

    /**
     * 计算连续天数
     */
    int serialDays(BallPlayer player,BallSystemConfig systctrl);

    /**
     * 根据用户id从用户签到记录表查询
     * @param playerId
     */
    List<BallLoggerCalendar> queryList(Long playerId);

    /**
     * 修复连续投注
     */
    void repairBetDay(String ymd1,String ymd2);

    /**
     * 计算连续投注天数
     */
    int serialDaysAll(BallPlayer player,BallSystemConfig systctrl);

    /**
     * 更新指定日期的view值
     */
    void updateDayView(Long playerId,BallPlayer player,String ymd,int value,long time);
}
