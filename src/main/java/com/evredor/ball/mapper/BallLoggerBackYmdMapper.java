/*
 * Adds one batch insert to the inherited MyBatis-Plus CRUD for BallLoggerBackYmd. The whole list
 * is bound to the mapped statement under the name list.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerBackYmd;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 返水报表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface BallLoggerBackYmdMapper extends BaseMapper<BallLoggerBackYmd> {

    int insertMult(@Param("list") List<BallLoggerBackYmd> list);
}
