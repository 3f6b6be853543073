package com.evredor.ball.service.admin;

/**
 * 奖金配置. MessageQueue3ServiceImpl injects it but calls nothing on it.
 */
public interface IBallBonusConfigService {
}
