package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;

import java.util.List;

/**
 * <p>
 * 支付通道 服务类
 * </p>
 */
public interface IBallPaymentManagementService extends IService<BallPaymentManagement> {

    /**
     * The channel row, or null.
     */
    BallPaymentManagement findById(Long id);

    /**
     * The first channel (highest sort) of this pay type, or null.
     */
    BallPaymentManagement findByType(Integer payType);

    /**
     * Channels switched on (status 1) that are offered in the player's loginContry, highest sort
     * first. Rows naming no country are offered everywhere.
     */
    List<BallPaymentManagement> findByAll(BallPlayer player);
}
