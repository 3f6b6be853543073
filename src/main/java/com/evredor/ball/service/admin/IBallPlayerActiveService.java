package com.evredor.ball.service.admin;

/**
 * 玩家活跃. MessageQueue3ServiceImpl injects it but calls nothing on it.
 */
public interface IBallPlayerActiveService {
}
