/*
 * Registers an empty implementation of IBallPlayerActiveService as a Spring bean.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.service.admin.IBallPlayerActiveService;

import org.springframework.stereotype.Service;

@Service
public class BallPlayerActiveServiceImpl implements IBallPlayerActiveService {
}
