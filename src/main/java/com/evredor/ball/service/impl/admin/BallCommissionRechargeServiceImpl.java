/*
 * Reads the single recharge-commission setting and always returns an object with modelType set.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallCommissionRecharge;
import com.evredor.ball.mapper.BallCommissionRechargeMapper;
import com.evredor.ball.service.admin.IBallCommissionRechargeService;

import org.springframework.stereotype.Service;

@Service
public class BallCommissionRechargeServiceImpl extends ServiceImpl<BallCommissionRechargeMapper, BallCommissionRecharge> implements IBallCommissionRechargeService {

    @Override
    public BallCommissionRecharge findOne() {
        QueryWrapper<BallCommissionRecharge> query = new QueryWrapper<>();
        // The row with the lowest id wins; getOne with false does not throw when several rows
        // match.
        query.orderByAsc("id");
        query.last("limit 1");
        BallCommissionRecharge one = getOne(query, false);
        // An empty table or a null modelType both read as model 0, so callers can compare
        // getModelType() without a null guard; the default object is not saved.
        if (one == null) {
            one = BallCommissionRecharge.builder().modelType(0).build();
        } else if (one.getModelType() == null) {
            one.setModelType(0);
        }
        return one;
    }
}
