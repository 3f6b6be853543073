/*
 * Registers a Spring service bean for IBallBonusConfigService that declares no members of its own.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.service.admin.IBallBonusConfigService;

import org.springframework.stereotype.Service;

@Service
public class BallBonusConfigServiceImpl implements IBallBonusConfigService {
}
