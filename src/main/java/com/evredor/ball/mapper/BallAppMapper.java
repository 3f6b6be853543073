/*
 * Provides generic CRUD for BallApp rows plus one statement that raises a row's counts column.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallApp;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface BallAppMapper extends BaseMapper<BallApp> {

    /**
     * The increment happens inside one UPDATE on the database side, so concurrent calls add up; an
     * unknown id changes nothing, and the void return hides that.
     */
    @Update("update ball_app set counts=counts+1 where id=#{id}")
    void counts(@Param("id") Long id);
}
