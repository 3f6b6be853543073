package com.evredor.ball.service.admin;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.text.ParseException;
import java.util.List;

/**
 * <p>
 *  服务类
 * </p>
 */
public interface IBallPlayerGroupReportService  {

    /**
     * 数据报表新增
     *
     * @param o
     * @return int
     */
    int minsert(BallPlayerGroupReport o);

    /**
     * 数据报表修改
     *
     * @param o
     * @return int
     */
    int mupdate(BallPlayerGroupReport o);

    /**
     * 仅修改充值笔数及金额
     *
     * @param o
     * @return int
     */
    int mupdateOnlyRecharge(BallPlayerGroupReport o);

    /**
     * 统计代理或会员数据报表
     *
     * @param player
     * @param o
     */
    void mstatis(BallPlayer player, BallPlayerGroupReport o);

    /**
     * 根据playerId查询数据报表
     *
     * @param o
     * @return
     */
    BallPlayerGroupReport findByPlayerId(BallPlayerGroupReport o);

    /**
     * 分页加搜索
     *
     * @param o
     * @return
     */
    List<BallPlayerGroupReport> page(BallPlayerGroupReport o) throws ParseException;

    /**
     * 数据报表初始创建表格
     */
    void initTable();

    /**
     * 根据groupId创建组上报表
     *
     * @param groupId
     */
    void createTable(Long groupId);

    /**
     * 统计代理或会员中心推广数据
     * @param player
     * @param d
     * @return
     */
    List<BallPlayerGroupReport> statisPlayerCenter(BallPlayer player, DataCenterRequest d);

    /**
     * 查找所有下属
     *
     * @param person
     * @param playerId
     * @return
     */
    List<BallPlayerGroupReport> findAllSub(String person, long playerId);

    /**
     * 查询充值数据按天统计
     *
     * @param date
     * @param player
     * @param playerId
     */
    void rechargeStatisOnDay(long date, BallPlayer player, long playerId) throws ParseException;

    /**
     * 分页查询
     * @param btnReport
     * @param pageNum
     * @param pageSize
     * @return
     */
	SearchResponse<BallPlayerGroupReport> page(BallPlayerGroupReport btnReport, Integer pageNum, Integer pageSize);
}
