/*
 * Stores BallIncentiveStatis rows beside the generic CRUD, often in a table whose name the caller
 * passes in. Callers can create or probe such a table, find a player's row for a time in it, and
 * insert or update rows.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallIncentiveStatis;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BallIncentiveStatisMapper extends BaseMapper<BallIncentiveStatis> {

    int minsert(@Param("betStatis") BallIncentiveStatis betStatis);

    int mupdate(@Param("betStatis") BallIncentiveStatis betStatis);

    BallIncentiveStatis findByPlayerId(@Param("tableName") String tableName, @Param("pid") Long pid, @Param("time") long time);

    int createTable(@Param("tableName") String tableName);

    /**
     * ${} pastes tableName into the SQL text rather than binding it, so each call can read a
     * different table and return all of its rows.
     */
    @Select("select * from ${tableName}")
    List<BallIncentiveStatis> findAll(@Param("tableName") String tableName);

    void tableExists(@Param("tableName")String tableName);

    int updateOnly(@Param("betStatis") BallIncentiveStatis betStatis);
}
