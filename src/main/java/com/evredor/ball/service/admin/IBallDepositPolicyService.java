package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallDepositPolicy;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.model.RechargeRebateDto;

import java.util.List;

/**
 * <p>
 * 存款策略 服务类
 * </p>
 */
public interface IBallDepositPolicyService extends IService<BallDepositPolicy> {

    /**
     * The policies a credited deposit earns, at most one per type: type 0 only on the first deposit
     * of a player who got no type 0 before (rebated false), type 4 only on the second deposit, type
     * 8 on every deposit. money is the credited amount (smallest unit); no channel gives none.
     */
    List<RechargeRebateDto> findDiscount(boolean isFirst, Long money, boolean isSecond, BallPaymentManagement paymentManagement,
                                         BallPlayer player, boolean rebated);
}
