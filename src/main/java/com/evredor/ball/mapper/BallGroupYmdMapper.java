/*
 * Gives MyBatis-Plus generic CRUD over BallGroupYmd rows, and @Component also registers it for
 * Spring component scanning.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallGroupYmd;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

@Mapper
@Component
public interface BallGroupYmdMapper extends BaseMapper<BallGroupYmd> {

}
