/*
 * MyBatis mapper for BallWithdrawalPhone rows that uses only the generic CRUD methods it inherits
 * from BaseMapper.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallWithdrawalPhone;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BallWithdrawalPhoneMapper extends BaseMapper<BallWithdrawalPhone> {

}
