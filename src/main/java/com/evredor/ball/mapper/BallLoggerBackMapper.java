/*
 * Adds report statements for BallLoggerBack to the inherited CRUD. Results come back as loosely
 * typed maps, and the writes take a map or a list.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerBack;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 返水报表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface BallLoggerBackMapper extends BaseMapper<BallLoggerBack> {

    /**
     * Every argument is boxed, so any of them may be passed as null.
     */
    Map<String, Object> statis(@Param("playerId") Long playerId, @Param("begin") Long begin, @Param("end") Long end, @Param("tableTime") String tableTime, @Param("firstId") Long firstId);

    Map<String, Object> statis2(@Param("playerId") Long playerId);

    void updateJustSettle(@Param("param") Map<String, Object> param);

    int insertMult(@Param("list") List<BallLoggerBack> list);
}
