/*
 * MyBatis mapper that gives BallFbConfig the generic CRUD methods of BaseMapper and declares
 * nothing more.
 */
package com.evredor.ball.mapper.fb;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.fb.BallFbConfig;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallFbConfigMapper extends BaseMapper<BallFbConfig> {

}
