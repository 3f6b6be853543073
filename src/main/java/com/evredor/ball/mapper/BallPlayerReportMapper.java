/*
 * Stores BallPlayerReport rows, often in tables whose names the caller passes in. Callers create,
 * probe or drop such a table. They insert or update rows, find a player's row for a time, and read
 * per-player summaries or pages.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallPlayerReport;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BallPlayerReportMapper extends BaseMapper<BallPlayerReport> {

    int minsert(@Param("betStatis") BallPlayerReport betStatis);

    int mupdate(@Param("betStatis") BallPlayerReport betStatis);

    BallPlayerReport findByPlayerId(@Param("tableName") String tableName, @Param("pid") Long pid, @Param("time") long time);

    int createTable(@Param("tableName") String name);

    List<BallPlayerReport> statisByPlayer(@Param("tableName") String name, @Param("query") Map<String, Object> query);

    List<BallPlayerReport> page(@Param("query") Map<String, Object> query);

    void tableExists(@Param("tableName") String name);

    /**
     * IF EXISTS lets the drop succeed quietly when the table is absent. ${name} is pasted into the
     * SQL as text, so any table name passed in is dropped.
     */
    @Update("drop table IF EXISTS ${name}")
    void dropTable(@Param("name") String name);

    int mupdateOnly(@Param("betStatis") BallPlayerReport betStatis);
}
