/*
 * Wraps a queue task so that a producer can push it to Redis as JSON text and a consumer can read
 * type and data back. toString is the serializer, so string concatenation and logging also produce
 * that JSON.
 */
package com.evredor.ball.bean.dto.queue;

import com.evredor.ball.utils.JsonUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * One task on a Redis message queue: the task type and its payload as JSON text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageQueueDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 任务类型 */
    private Integer type;
    /** 任务数据(JSON) */
    private String data;

    /**
     * The JSON form, which is what the queues push to Redis and read back with JsonUtil.
     */
    @Override
    public String toString() {
        try {
            return JsonUtil.toJson(this);
        } catch (JsonProcessingException e) {
            // toString cannot declare the checked JsonProcessingException, so a mapping failure
            // comes out as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
