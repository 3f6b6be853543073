/*
 * Contract for a message queue service that can be started and given MessageQueueDTO messages to
 * hold.
 */
package com.evredor.ball.service;

import com.evredor.ball.bean.dto.queue.MessageQueueDTO;

public interface IMessageQueue3Service {

    /**
     * 启动消息队列
     */
    void startQueue();

    /**
     * 放入消息队列
     * @param dto
     */
    void putMessage(MessageQueueDTO dto);
}
