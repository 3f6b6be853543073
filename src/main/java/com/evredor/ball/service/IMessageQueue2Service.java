package com.evredor.ball.service;

import com.evredor.ball.bean.dto.queue.MessageQueueDTO;

/**
 * Unlike IMessageQueue3Service, this contract also exposes startMessage for handling a queued
 * message.
 */
public interface IMessageQueue2Service {

    /**
     * 启动消息队列
     */
    void startQueue();

    /**
     * 放入消息队列
     * @param dto
     */
    void putMessage(MessageQueueDTO dto);

    /**
     * 开始处理消息
     * @param dto
     */
    void startMessage(MessageQueueDTO dto);
}
