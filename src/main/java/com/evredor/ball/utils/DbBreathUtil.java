/*
 * Monitors Redis and MySQL health from one long-running loop and sends a notice through
 * apiService.tgNotice when failures pile up. A call to systemConfigService.getSystemConfig() that
 * throws counts as a Redis failure, and new entries in the Druid connection error timestamp count
 * as MySQL failures. The loop never exits, so with Spring fixedDelay scheduling, which waits for
 * the run to finish, dbHeath effectively runs once for the life of the application. The
 * notification settings are loaded once before the loop and are not refreshed while it runs.
 */
package com.evredor.ball.utils;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.stat.JdbcConnectionStat;
import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallSystemConfigService;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 进行mysql redis心跳检测，每失败5次，进行电报通知
 */
@Component
public class DbBreathUtil {


    @Resource
    IBallSystemConfigService systemConfigService;
    @Resource
    IApiService apiService;
    @Resource
    IBallApiConfigService apiConfigService;
    /**
     * Holds the token and chat id passed to tgNotice; it is filled by setBallSystemConfig before
     * the loop starts.
     */
    private BallApiConfig ballApiConfig;
    @Resource
    SomeConfig someConfig;

    @Resource
    DruidDataSource dataSource;

    private void setBallSystemConfig() {
        ballApiConfig = apiConfigService.getApiConfig();
    }


    @Scheduled(fixedDelay = 1000)
    public void dbHeath() {
        int redisNum = 0;
        int mysqlNum = 0;
        setBallSystemConfig();
        // Last Druid error timestamp already seen; 0 means none has been seen yet.
        long currTime = 0L;
        while (true) {
            try {
                systemConfigService.getSystemConfig();
                // A success resets the count, so only consecutive failures add up.
                redisNum = 0;
            } catch (Exception e) {
                redisNum++;
                if (redisNum >= 5) {
                    // Fires on the 5th, 10th, 15th consecutive failure and so on, not on every
                    // failure past five.
                    if (redisNum % 5 == 0) {
                        //通知
                        apiService.tgNotice(someConfig.getServerName() + "redis 连接超时，次数：" + redisNum, ballApiConfig.getTg2Token(), ballApiConfig.getTg2Chat());
                    }
                }
            }

            try {
                JdbcConnectionStat connectionStat = dataSource.getDataSourceStat().getConnectionStat();
                Date errorLastTime1 = connectionStat.getErrorLastTime();
                if (errorLastTime1 != null) {
                    long errorLastTime = connectionStat.getErrorLastTime().getTime();
                    // The first error seen only sets the baseline and is not counted.
                    if (currTime == 0L) {
                        currTime = errorLastTime;
                    }
                    if (errorLastTime != currTime) {
                        //两次错误间隔小于50秒才计数
                        if (errorLastTime - currTime < 50000L) {
                            mysqlNum++;
                            if (mysqlNum >= 5 && mysqlNum % 5 == 0) {
                                //通知
                                apiService.tgNotice(someConfig.getServerName() + "mysql 连接超时，次数：" + mysqlNum, ballApiConfig.getTg2Token(), ballApiConfig.getTg2Chat());
                            }
                        }
                        currTime = errorLastTime;
                    } else if (System.currentTimeMillis() - currTime > 50000L) {
                        //50秒内没有新错误，清零
                        mysqlNum = 0;
                    }
                }
            } catch (Exception e) {
                // A failure while reading the Druid stats shares the MySQL counter and its
                // every-fifth-failure notice rule.
                mysqlNum++;
                if (mysqlNum >= 5 && mysqlNum % 5 == 0) {
                    //通知
                    apiService.tgNotice(someConfig.getServerName() + "mysql 连接超时，次数：" + mysqlNum, ballApiConfig.getTg2Token(), ballApiConfig.getTg2Chat());
                }
            }
            try {
                // Paces checks one second apart; an interrupt is ignored and the loop carries on.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {

            }
        }
    }
}
