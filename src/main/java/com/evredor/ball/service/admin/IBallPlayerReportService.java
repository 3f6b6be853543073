package com.evredor.ball.service.admin;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;

import java.text.ParseException;
import java.util.List;

/**
 * <p>
 *  服务类
 * </p>
 */
public interface IBallPlayerReportService {

    /**
     * 数据报表新增
     *
     * @param o
     * @return int
     */
    int minsert(BallPlayerReport o);

    /**
     * 数据报表修改
     *
     * @param o
     * @return int
     */
    int mupdate(BallPlayerReport o);

    /**
     * 统计代理或会员数据报表
     *
     * @param player
     * @param o
     */
    void mstatis(BallPlayer player, BallPlayerReport o);

    /**
     * 根据playerId查询数据报表
     *
     * @param player
     * @return
     */
    BallPlayerReport findByPlayerId(BallPlayer player);

    /**
     * 分页加搜索
     *
     * @param o
     * @return
     */
    List<BallPlayerReport> page(BallPlayerReport o) throws ParseException;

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
    List<BallPlayerReport> statisPlayerCenter(BallPlayer player, DataCenterRequest d);

    /**
     * 修复数据
     *
     * @param player
     * @param id
     * @param name
     */
    void mrepair(BallPlayer player, Long id, String name);

    /**
     * 删除表
     *
     * @param tableName
     */
    void dropTable(String tableName);
}
