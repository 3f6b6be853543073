/*
 * Extends the MyBatis-Plus base mapper for BallRechargeStatis with statements bound by parameter
 * name. Most of them take a table name from the caller, so the target table is chosen on each
 * call.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallRechargeStatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 充值流水 Mapper 接口
 * </p>
 */
@Mapper
public interface BallRechargeStatisMapper extends BaseMapper<BallRechargeStatis> {

    /**
     * The recharge entity is bound under the name betStatis, and the mapped statement must use
     * that name to reach its fields.
     */
    int minsert(@Param("betStatis") BallRechargeStatis betStatis);

    int mupdate(@Param("betStatis") BallRechargeStatis betStatis);

    BallRechargeStatis findByPlayerId(@Param("tableName") String tableName, @Param("pid") Long pid, @Param("time") long time);

    int createTable(@Param("tableName") String tableName);

    int insertMult(@Param("tableName") String tableName, @Param("list") List<BallRechargeStatis> list);

    List<BallRechargeStatis> statisByPlayer(@Param("tableName") String tableName, @Param("query") Map<String, Object> query);

    void tableExists(@Param("tableName") String tableName);
}
