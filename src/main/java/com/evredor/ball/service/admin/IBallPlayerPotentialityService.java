package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerPotentiality;

/**
 * <p>
 * 玩家潜力值 服务类
 * </p>
 */
public interface IBallPlayerPotentialityService extends IService<BallPlayerPotentiality> {

    /**
     * 设置潜力值
     *
     * @param player
     */
    void setPotentiality(BallPlayer player);
}
