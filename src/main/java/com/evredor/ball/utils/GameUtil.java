/*
 * Keeps a static, thread-safe registry of current game ids and fills a game's displayed bet
 * figures with random values drawn from "min-max" strings in the system config.
 */
package com.evredor.ball.utils;

import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallSystemConfig;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class GameUtil {

    //key和value都是gid
    public static Map<Long, Long> currentGameMap = new ConcurrentHashMap<>();

    public static void put(Long gid) {
        currentGameMap.put(gid, gid);
    }

    public static void remove(Long gid) {
        currentGameMap.remove(gid);
    }

    public static Collection<Long> getGames(){
        Collection<Long> values = currentGameMap.values();
        return values;
    }

    /**
     * 设置默认值
     */
    public static void setGameParam(BallGame g, BallSystemConfig systemConfig) {
        //当前单注
        if (!StringUtils.isBlank(systemConfig.getGameCurrBet())) {
            String[] split = systemConfig.getGameCurrBet().split("-");
            if (split.length == 2) {
                g.setGameCb(TimeUtil.getRandomNuml(Long.parseLong(split[0]), Long.parseLong(split[1])));
            }
        }
        //总注
        if (!StringUtils.isBlank(systemConfig.getGameTotalBet())) {
            String[] split = systemConfig.getGameTotalBet().split("-");
            if (split.length == 2) {
                g.setGameTb(TimeUtil.getRandomNuml(Long.parseLong(split[0]), Long.parseLong(split[1])));
            }
        }
        //按总注的随机百分比设置当前最大值
        if (!StringUtils.isBlank(systemConfig.getGameCurrMax())) {
            String[] split = systemConfig.getGameCurrMax().split("-");
            if (split.length == 2) {
                // GameCm is set only when GameTb is positive. GameTb may come from the step above
                // or may already be on the game.
                if (g.getGameTb() > 0) {
                    // Example: GameTb 10000 with a random value of 25 gives 10000 × 25 = 250000,
                    // then ÷ 100 = 2500.0, stored as 2500; longValue drops any fraction.
                    double d = BigDecimalUtil.mul(g.getGameTb(), TimeUtil.getRandomNuml(Long.parseLong(split[0]), Long.parseLong(split[1])));
                    Double d2 = BigDecimalUtil.div(d, 100);
                    g.setGameCm(d2.longValue());
                }
            }
        }
    }

}
