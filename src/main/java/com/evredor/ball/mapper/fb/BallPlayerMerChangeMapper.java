/*
 * MyBatis mapper for BallPlayerMerChange that declares no methods of its own, so all access goes
 * through the generic CRUD of BaseMapper.
 */
package com.evredor.ball.mapper.fb;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

@Mapper
@Component
public interface BallPlayerMerChangeMapper extends BaseMapper<BallPlayerMerChange> {

}
