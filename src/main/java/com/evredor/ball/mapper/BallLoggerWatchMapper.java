/*
 * Adds a batch insert to the generic CRUD for BallLoggerWatch rows.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallLoggerWatch;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BallLoggerWatchMapper extends BaseMapper<BallLoggerWatch> {
    /**
     * Writes the whole list, bound as list, in one mapped statement and returns the affected-row
     * count.
     */
    int insertBatch(@Param("list")List<BallLoggerWatch> list);
}
