package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallTimezone;

/**
 * <p>
 * 时区 服务类
 * </p>
 */
public interface IBallTimezoneService extends IService<BallTimezone> {

    /**
     * The row in use (status 1), or null when none is.
     */
    BallTimezone findByStatusOn();
}
