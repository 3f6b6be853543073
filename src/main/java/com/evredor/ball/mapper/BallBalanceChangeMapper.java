package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallBalanceChange;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 账变记录 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface BallBalanceChangeMapper extends BaseMapper<BallBalanceChange> {

    /**
     * 批量插入记录
     */
    int insertBatch(List<BallBalanceChange> list);
}
