/*
 * Reads the timezone setting that is switched on, as a MyBatis-Plus service over BallTimezone.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallTimezone;
import com.evredor.ball.mapper.BallTimezoneMapper;
import com.evredor.ball.service.admin.IBallTimezoneService;

import org.springframework.stereotype.Service;

@Service
public class BallTimezoneServiceImpl extends ServiceImpl<BallTimezoneMapper, BallTimezone>
        implements IBallTimezoneService {

    /**
     * Returns the active (status 1) row with the lowest id, or null when none is active; sorting
     * by id makes the choice stable when several are on.
     */
    @Override
    public BallTimezone findByStatusOn() {
        QueryWrapper<BallTimezone> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", 1);
        queryWrapper.orderByAsc("id");
        queryWrapper.last("limit 1");
        return getOne(queryWrapper);
    }
}
