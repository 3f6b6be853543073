/*
 * MyBatis mapper for BallPlayerPayAccount that adds one paged query, named pages, to the generic
 * CRUD inherited from BaseMapper.
 */
package com.evredor.ball.mapper.fb;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Mapper
@Component
public interface BallPlayerPayAccountMapper extends BaseMapper<BallPlayerPayAccount> {

    /**
     * The page number and size come from the Page argument, which the SQL sees as page, and the
     * filters come from the map bound as query; an IPage holding one page of rows is returned.
     */
    IPage<BallPlayerPayAccount> pages(@Param(value = "page") Page<BallPlayerPayAccount> page, @Param(value = "query") Map<String, Object> query);
}
