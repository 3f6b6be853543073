/*
 * Gives MyBatis-Plus generic CRUD over BallBankCard rows, registered through @Mapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallBankCard;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallBankCardMapper extends BaseMapper<BallBankCard> {
}
