/*
 * Adds a bulk insert and a clear statement to the generic CRUD for BallPlayerHigh rows.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerHigh;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallPlayerHighMapper extends BaseMapper<BallPlayerHigh> {

    void inserts(List<BallPlayer>list);

    void clear();
}
