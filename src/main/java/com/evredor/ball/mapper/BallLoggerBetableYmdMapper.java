/*
 * Stores BallLoggerBetableYmd rows beside the generic CRUD. It can create or probe a table named
 * by the caller and find a player's row for a time in such a table, while minsert and mupdate take
 * only the row object.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerBetableYmd;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BallLoggerBetableYmdMapper extends BaseMapper<BallLoggerBetableYmd> {

    int minsert(@Param("betStatis") BallLoggerBetableYmd betStatis);

    int mupdate(@Param("betStatis") BallLoggerBetableYmd betStatis);

    BallLoggerBetableYmd findByPlayerId(@Param("tableName") String tableName, @Param("pid") Long pid, @Param("time") long time);

    int createTable(@Param("tableName") String tableName);

    void tableExists(@Param("tableName")String tableName);
}
