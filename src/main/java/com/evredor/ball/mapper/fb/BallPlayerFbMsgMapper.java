/*
 * MyBatis mapper for BallPlayerFbMsg that adds one paged query to the generic CRUD inherited from
 * BaseMapper.
 */
package com.evredor.ball.mapper.fb;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.evredor.ball.bean.dao.fb.BallPlayerFbMsg;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Mapper
@Component
public interface BallPlayerFbMsgMapper extends BaseMapper<BallPlayerFbMsg> {

    /**
     * The mapped SQL sees the Page as page and the filter map as query; the Page supplies the page
     * number and size, and the IPage returned holds that page's rows.
     */
    IPage<BallPlayerFbMsg> page(@Param(value = "page") Page<BallPlayerFbMsg> page, @Param(value = "query") Map<String, Object> query);
}
