/*
 * Reads and writes BallLoggerBehalf log rows. findByWid lists every row for one wid, newest id
 * first, and insert saves a row and returns the same instance it was given.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerBehalf;
import com.evredor.ball.mapper.BallLoggerBehalfMapper;
import com.evredor.ball.service.admin.IBallLoggerBehalfService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p> 服务实现类</p>
 *
 */
@Service
public class BallLoggerBehalfServiceImpl extends ServiceImpl<BallLoggerBehalfMapper, BallLoggerBehalf> implements IBallLoggerBehalfService {

    @Override
    public List<BallLoggerBehalf> findByWid(Long wid) {
        QueryWrapper<BallLoggerBehalf> query = new QueryWrapper<>();

        // Ordering by id descending puts the most recently inserted rows at the head of the list.
        query.orderByDesc("id");
        query.eq("wid",wid);

        return list(query);
    }

    @Override
    public BallLoggerBehalf insert(BallLoggerBehalf loggerOper) {
        save(loggerOper);
        return loggerOper;
    }

}
