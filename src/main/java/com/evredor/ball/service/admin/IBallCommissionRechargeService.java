package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallCommissionRecharge;

/**
 * <p>
 * 充值佣金配置 服务类
 * </p>
 */
public interface IBallCommissionRechargeService extends IService<BallCommissionRecharge> {

    /**
     * The configuration row; when the table is empty, a row with modelType 0 (no recharge
     * commission).
     */
    BallCommissionRecharge findOne();
}
