/*
 * Gives MyBatis-Plus generic CRUD over BallGroupConf rows, and @Component also registers it for
 * Spring component scanning.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallGroupConf;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

@Mapper
@Component
public interface BallGroupConfMapper extends BaseMapper<BallGroupConf> {
}
