/*
 * Adds filtered summary reads and a batch insert to the generic CRUD for BallPlayerAim rows.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallPlayerAim;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BallPlayerAimMapper extends BaseMapper<BallPlayerAim> {

    BallPlayerAim statis(@Param("query") Map<String, Object> query);

    /**
     * MyBatis returns null when no row matches.
     */
    Long statisFirstId(@Param("query") Map<String, Object> query);

    /**
     * Inserts the whole list, bound as list, in one mapped statement and returns the affected-row
     * count.
     */
    int insertMult(@Param("list") List<BallPlayerAim> list);
}
