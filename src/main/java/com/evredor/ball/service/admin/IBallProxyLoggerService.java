package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallProxyLogger;

/**
 * <p>
 * 代理统计查询 服务类
 * </p>
 */
public interface IBallProxyLoggerService extends IService<BallProxyLogger> {
}
