/*
 * Lists every admin menu row through the MyBatis-Plus base service, ordered by id.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallMenu;
import com.evredor.ball.mapper.BallMenuMapper;
import com.evredor.ball.service.admin.BallMenuService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BallMenuServiceImpl extends ServiceImpl<BallMenuMapper, BallMenu> implements BallMenuService {

    @Override
    public List<BallMenu> findAll() {
        QueryWrapper<BallMenu> query = new QueryWrapper<>();
        // Ordering by id keeps the menu order stable between calls, because the database alone
        // does not guarantee any row order.
        query.orderByAsc("id");
        return list(query);
    }
}
