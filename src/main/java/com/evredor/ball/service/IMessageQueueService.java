package com.evredor.ball.service;

/**
 * 任务队列. OpenBetRepairThread takes one but calls nothing on it.
 */
public interface IMessageQueueService {
}
