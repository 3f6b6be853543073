package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.evredor.ball.bean.dao.BallDialogNotice;

import org.apache.ibatis.annotations.Mapper;

/**
 *  系统：弹窗广告
 */
@Mapper
public interface BallDialogNoticeMapper extends BaseMapper<BallDialogNotice> {
}
