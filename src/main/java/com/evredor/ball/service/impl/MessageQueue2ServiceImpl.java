/*
 * Runs a FIFO work queue on a Redis list. putMessage pushes each message's string form on the
 * right, and startQueue pops from the left one at a time. startQueue reads each entry as JSON of
 * MessageQueueDTO, so a message's toString must yield that JSON for the two ends to fit. Each
 * parsed message goes to startMessage. The system config's queueOn switch is checked before every
 * pop, so consumption can be paused and resumed without losing queued entries.
 */
package com.evredor.ball.service.impl;

import com.evredor.ball.bean.dao.BallLoggerBack;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.queue.MessageQueueDTO;
import com.evredor.ball.mapper.BallLoggerBackMapper;
import com.evredor.ball.service.IMessageQueue2Service;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 任务队列2: the same Redis list queue as queue 3, for the rebate records of settled bets
 * (type 18, a JSON array of BallLoggerBack).
 */
@Service
public class MessageQueue2ServiceImpl implements IMessageQueue2Service {
    /**
     * The one key shared by putMessage and the consumer loop; both ends must use the same name.
     */
    private static final String QUEUE_KEY = "ball_ball_logger_queue_2";

    private Logger logger = LoggerFactory.getLogger("TASK_LOG");
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    BallLoggerBackMapper loggerBackMapper;

    @Override
    public void putMessage(MessageQueueDTO dto) {
        // Right push paired with the left pop in startQueue keeps messages in arrival order.
        redisUtil.rightSet(QUEUE_KEY, dto.toString());
    }

    /**
     * Runs forever on the calling thread. While the config is missing or queueOn is 0 the queue
     * is left alone; a task that fails is logged and dropped.
     */
    @Override
    @Scheduled(fixedDelay = 1000)
    public void startQueue() {
        while (true) {
            Object task = null;
            try {
                BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
                // A null queueOn counts as off, the same as 0.
                if (systemConfig != null && systemConfig.getQueueOn() != null && systemConfig.getQueueOn() != 0) {
                    task = redisUtil.lpop(QUEUE_KEY);
                    // A popped entry that is blank is already off the list and is dropped without
                    // processing.
                    if (task != null && !StringUtils.isBlank(task.toString())) {
                        MessageQueueDTO message = JsonUtil.fromJson(task.toString(), MessageQueueDTO.class);
                        long curr = System.currentTimeMillis();
                        startMessage(message);
                        long time = System.currentTimeMillis() - curr;
                        // Only tasks taking over 2000 ms are logged, so normal runs leave no
                        // trace.
                        if (time > 2000) {
                            logger.info("队列2任务：{},用时：{}ms", message.getType(), time);
                        }
                    } else {
                        Thread.sleep(1000);
                    }
                } else {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // task is still null when the failure came before a pop, such as in the config
                // lookup, so there is nothing to name in the log.
                if (task != null) {
                    logger.error("任务2处理失败:{}", task, e);
                }
                try {
                    // The one-second pause after a failure stops a lasting error, such as an
                    // unreachable Redis, from spinning the loop at full speed.
                    Thread.sleep(1000);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    /**
     * Types other than 18 are ignored.
     */
    @Override
    public void startMessage(MessageQueueDTO dto) {
        if (dto.getType() == null) {
            return;
        }
        switch (dto.getType()) {
            case 18:
                //返利记录入库
                List<BallLoggerBack> backs;
                try {
                    backs = JsonUtil.fromJsonToList(dto.getData(), BallLoggerBack.class);
                } catch (JsonProcessingException e) {
                    // Unparseable data is logged and the message ends here, so none of its records
                    // are stored.
                    logger.error("返利记录解析失败:{}", dto.getData(), e);
                    return;
                }
                // An empty array never reaches insertMult.
                if (!backs.isEmpty()) {
                    loggerBackMapper.insertMult(backs);
                }
                break;
            default:
                break;
        }
    }
}
