/*
 * Stores BallPlayerGroupReport rows, mostly in tables whose names the caller passes in. Callers
 * create, probe or widen such a table with createTable, tableExists and addColumn. They then
 * insert or update rows, find one player's row for a time, or read per-player summaries and pages.
 * listPage uses the MyBatis-Plus Page type with a report object as the filter.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BallPlayerGroupReportMapper extends BaseMapper<BallPlayerGroupReport> {

    int minsert(@Param("betStatis") BallPlayerGroupReport betStatis);

    int mupdate(@Param("betStatis") BallPlayerGroupReport betStatis);

    BallPlayerGroupReport findByPlayerId(@Param("tableName") String tableName, @Param("pid") Long pid, @Param("time") long time);

    int createTable(@Param("tableName") String name);

    List<BallPlayerGroupReport> statisByPlayer(@Param("tableName") String name, @Param("query") Map<String, Object> query);

    void tableExists(@Param("tableName")String name);

    List<BallPlayerGroupReport> page(@Param("query")Map<String, Object> query);

    /**
     * ${tableName} is pasted into the SQL as text, while #{time} is bound as a parameter, so only
     * the table name changes the statement itself; it returns every row whose ymd_stamp equals
     * time.
     */
    @Select("select * from ${tableName} where ymd_stamp=#{time}")
    List<BallPlayerGroupReport> findAllSub(@Param("tableName") String tableName, @Param("time") long time);

    /**
     * Shares the betStatis binding with mupdate, so it takes the same row object, but it runs a
     * separate statement id.
     */
    int mupdateOnlyRecharge(@Param("betStatis") BallPlayerGroupReport betStatis);

    void addColumn(@Param("tableName")String tableName);

    /**
     * Filters with a BallPlayerGroupReport object rather than a map, unlike the other reads here.
     */
    IPage<BallPlayerGroupReport> listPage(@Param("page")Page<BallPlayerGroupReport> objectPage, @Param("query") BallPlayerGroupReport query);

}
