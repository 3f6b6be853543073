/*
 * Extends the MyBatis-Plus base mapper for BallBetStatis with statements that are bound by
 * parameter name. Most of them take a table name from the caller, so the caller picks the target
 * table on each call.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallBetStatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 下注流水 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface BallBetStatisMapper extends BaseMapper<BallBetStatis> {

    int minsert(@Param("betStatis") BallBetStatis betStatis);

    int mupdate(@Param("betStatis") BallBetStatis betStatis);

    /**
     * pid is a boxed Long but time is a primitive long, so time can never be passed as null.
     */
    BallBetStatis findByPlayerId(@Param("tableName") String tableName, @Param("pid") Long pid, @Param("time") long time);

    int createTable(@Param("tableName") String tableName);

    int insertMult(@Param("tableName") String tableName, @Param("list") List<BallBetStatis> list);

    List<BallBetStatis> statisByPlayer(@Param("tableName") String tableName, @Param("query") Map<String, Object> query);

    void tableExists(@Param("tableName") String tableName);
}
