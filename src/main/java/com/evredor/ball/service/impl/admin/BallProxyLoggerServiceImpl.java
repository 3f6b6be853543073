/*
 * Registers a MyBatis-Plus service for BallProxyLogger rows through BallProxyLoggerMapper, with
 * only the inherited CRUD and query methods and no logic of its own.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.mapper.BallProxyLoggerMapper;
import com.evredor.ball.service.admin.IBallProxyLoggerService;

import org.springframework.stereotype.Service;

@Service
public class BallProxyLoggerServiceImpl extends ServiceImpl<BallProxyLoggerMapper, BallProxyLogger> implements IBallProxyLoggerService {
}
