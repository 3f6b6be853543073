/*
 * Queues Redis key names in the list "clear_key" so they can be deleted together later. delKey
 * removes every queued key, then drops only the queue entries it read.
 */
package com.evredor.ball.utils;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class RedisKeyManager {

    @Resource
    RedisUtil redisUtil;

    String clearKey = "clear_key";

    public void addKey(String key){
        redisUtil.rightSet(clearKey, key);
    }

    public void delKey() {
        List<String> messages = redisUtil.lGet(clearKey, 0, -1);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        redisUtil.delMult(messages);
        // Trimming from the read count keeps entries appended meanwhile: after reading 3 entries,
        // with 2 added since, indices 3 and 4 remain.
        redisUtil.ltrim(clearKey,messages.size(),-1);
    }
}
