/*
 * Looks up groups by id.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallGroup;
import com.evredor.ball.mapper.BallGroupMapper;
import com.evredor.ball.service.admin.BallGroupService;

import org.springframework.stereotype.Service;

@Service
public class BallGroupServiceImpl extends ServiceImpl<BallGroupMapper, BallGroup> implements BallGroupService {

    @Override
    public BallGroup findById(Long id) {
        // A null id returns null without a query being run.
        return id == null ? null : getById(id);
    }
}
