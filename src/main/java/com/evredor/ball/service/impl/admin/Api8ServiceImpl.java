/*
 * Imports football fixtures from an external odds API and later closes them with final scores.
 * refreshGames runs every minute and turns upcoming events into local games whose id is the API
 * event id plus gamePrefix, together with generated odds rows and bet limits. refreshFinishGame
 * runs every ten seconds and subtracts that prefix again to query each finished event. When a game
 * first gets a full-time score, betOpen is handed to a thread pool, guarded by a one-hour Redis
 * key so each game is queued once. Games with fromTo 1 get randomly drawn scores instead of API
 * results.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.api.OddsDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.api.api8.Api8UpComing;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IApi8Service;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallGameLossPerCentService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.player.IPlayerGameService;
import com.evredor.ball.utils.GameUtil;
import com.evredor.ball.utils.HomeGameManager;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class Api8ServiceImpl implements IApi8Service {
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    private Logger tgLog = LoggerFactory.getLogger("TG_LOG");
    /**
     * Base URL of the odds API; the token comes from the system config on each call.
     */
    @Value("${some.odds-server:https://api.b365api.com}")
    private String oddsServer;
    @Autowired
    SomeConfig someConfig;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IPlayerGameService playerGameService;
    @Autowired
    IBallGameLossPerCentService lossPerCentService;
    @Autowired
    IBallApiConfigService apiConfigService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    HomeGameManager homeGameManager;

    @Resource
    private IBallBetService betService;


    @Override
    @Scheduled(fixedDelay = 10000)
    public void refreshFinishGame() {
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // A game is due once its stored finishTime has passed or, without one, its start plus
        // gameFinishMin2 minutes; e.g. a start of 1,000,000 ms with 100 minutes gives 7,000,000
        // ms.
        List<BallGame> unfinish = playerGameService.findUnfinish(1);
        apiLog.info("未结束赛事:{}", unfinish.size());
        for (BallGame game : unfinish) {
            long finishTime = 0l;
            if (game.getFinishTime() > 0) {
                finishTime = game.getFinishTime();
            } else {
                finishTime = game.getStartTime() + systemConfig.getGameFinishMin2() * 60000L;
            }
            if (finishTime > System.currentTimeMillis()) {
                continue;
            }
            // Any non-null apiSwitch skips every game, so nothing is closed in that mode.
            if (someConfig.getApiSwitch() != null) {
                continue;
            }
            // Non-manual games take their score from the event view endpoint; the local id minus
            // gamePrefix recovers the API event id.
            if (game.getFromTo() != 1) {
                String res = null;
                try {
                    res = HttpUtil.doGet(oddsServer + "/v1/event/view?token=" + systemConfig.getBall8Api() + "&sport_id=1&event_id=" + (game.getId() - systemConfig.getGamePrefix()), null);

                    Api8UpComing apiFixtures = JsonUtil.fromJson(res, Api8UpComing.class);
                    List<Api8UpComing.Game8> resposneList = apiFixtures.getResults();
                    if (resposneList == null || resposneList.isEmpty()) {
                        continue;
                    }
                    for (Api8UpComing.Game8 response : resposneList) {
                        // Key "1" holds half-time and key "2" full-time home/away goals; a missing
                        // map or full-time entry ends the whole run, not just this game.
                        Map<String, Map<String, Integer>> fixture = response.getScores();
                        if (fixture == null) {
                            return;
                        }
                        Map<String, Integer> half = fixture.get("1");
                        Map<String, Integer> full = fixture.get("2");
                        if (full == null) {
                            return;
                        }
                        BallGame edit = BallGame.builder().id(game.getId()).homeFull(full.get("home")).guestFull(full.get("away")).build();
                        // Without a half-time entry the half score is stored as 0:0.
                        if (half != null) {
                            edit.setHomeHalf(half.get("home"));
                            edit.setGuestHalf(half.get("away"));
                        } else {
                            edit.setHomeHalf(0);
                            edit.setGuestHalf(0);

                        }
                        BaseResponse edit1 = gameService.edit(edit);
                        if (edit1.getCode().equals(200)) {
                            // Settlement is triggered only when the game had no full-time score
                            // before this edit, so rerunning on a scored game only rewrites the
                            // score.
                            if (game.getHomeFull() == null) {
                                String keyS = "game_home_games:" + game.getId();
                                //如果此key存在说明已经添加过
                                Object o = redisUtil.get(keyS);
                                if (o != null) {
                                    return;
                                }
                                // The key lasts one hour and marks the game as queued; betOpen
                                // runs asynchronously, so this run neither waits for it nor sees
                                // its failures.
                                redisUtil.set(keyS, "0", 3600);
                                //手动添加赛事结算
                                ThreadPoolUtil.exec(() -> betService.betOpen(edit, false));
                            }
                        } else {
                            apiLog.warn("8分钟赛事:{},接口异常{}", game.getId().toString(), fixture);
                        }
                    }
                    // Returning here means at most one API game is handled per run; the others
                    // wait for later runs.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A request or parse failure only prints the stack trace and moves on to the next
                // game.
                continue;
            }
            //生成半场随机比分
            int[] half = ApiServiceImpl.customScoreMap.get(TimeUtil.getRandomNum(0, 3));
            //生成全场随机比分
            int[] full = ApiServiceImpl.customScoreMap.get(TimeUtil.getRandomNum(2, 6));
            // Manual games draw half and full scores from ApiServiceImpl.customScoreMap using keys
            // from two different ranges; overtime and penalties are set to 0.
            apiLog.info("手动添加的赛事,自动结算,{},[{}]", game.getId(), full[0] + "," + full[1]);
            BallGame edit = BallGame.builder().id(game.getId()).homeHalf(half[0]).guestHalf(half[1]).homeFull(full[0]).guestFull(full[1]).homeOvertime(0).guestOvertime(0).homePenalty(0).guestPenalty(0).build();
            BaseResponse edit1 = gameService.edit(edit);
            if (edit1.getCode().equals(200)) {
                if (game.getHomeFull() == null) {
                    String keyS = "game_home_games:" + game.getId();
                    //如果此key存在说明已经添加过
                    Object o = redisUtil.get(keyS);
                    if (o != null) {
                        // An existing key ends the whole loop, leaving the remaining games for the
                        // next run.
                        break;
                    }
                    redisUtil.set(keyS, "0", 3600);
                    //手动添加赛事结算
                    ThreadPoolUtil.exec(() -> betService.betOpen(edit, false));
                }
            }

        }
    }

    @Override
    @Scheduled(fixedDelay = 60000)
    public void refreshGames() {

        try {
            BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
            // A blank token or openBall8 of 0 disables the import entirely.
            if (StringUtils.isBlank(systemConfig.getBall8Api()) || systemConfig.getOpenBall8() == 0) {
                return;
            }
            String res = HttpUtil.doGet(oddsServer + "/v3/events/upcoming?sport_id=1&token=" + systemConfig.getBall8Api(), null);

            Api8UpComing apiFixtures = JsonUtil.fromJson(res, Api8UpComing.class);
            List<Api8UpComing.Game8> resposneList = apiFixtures.getResults();
            if (resposneList == null || resposneList.isEmpty()) {
                return;
            }
            int count = 0;
            for (Api8UpComing.Game8 response : resposneList) {
                Api8UpComing.League8 league = response.getLeague();
                Api8UpComing.League8 home = response.getHome();
                Api8UpComing.League8 away = response.getAway();
                // API time is in seconds and is scaled to milliseconds; the gamePrefix offset is
                // undone in refreshFinishGame.
                BallGame game = BallGame.builder()
                        .id(Long.parseLong(response.getId()) + systemConfig.getGamePrefix())
                        .status(1)
                        .createdAt(TimeUtil.getNowTimeMill())
                        .allianceLogo("")
                        .allianceName(league.getName())
                        .mainLogo(getRandomImgIcon(systemConfig.getBall8DefImg(), ""))
                        .mainName(home.getName())
                        .guestName(away.getName())
                        .startTime(Long.parseLong(response.getTime()) * 1000)
                        .fromTo(0)
                        .fromApi(1)
                        .build();
                // Passing the main logo excludes it, so the two logos differ whenever the list has
                // another entry.
                game.setGuestLogo(getRandomImgIcon(systemConfig.getBall8DefImg(), game.getMainLogo()));
                game.setFinishTime(game.getStartTime() + 60000L * systemConfig.getGameFinishMin2());
                game.setYmd(TimeUtil.dateFormat(new Date(game.getStartTime()), "yyyy-MM-dd"));
                //3分钟内开赛的比赛不添加, nor a game already imported (its insert would throw and end the run)
                if (game.getStartTime() - System.currentTimeMillis() < 180000 || gameService.getById(game.getId()) != null) {
                    continue;
                }

                List<BallGameLossPerCent> odds = new ArrayList<>();
                // Half-time and full-time odds rows are built from their config strings, tagged 1
                // and 2, and stored only after the game row.
                ApiServiceImpl.createPerLossSelf(OddsDto.half(systemConfig.getGameOddsHalf()), game, odds, 1);
                ApiServiceImpl.createPerLossSelf(OddsDto.full(systemConfig.getGameOddsFull()), game, odds, 2);
                // When both spreads are positive, limits are drawn and rounded down to a step:
                // playerBetMin 100, minb 50 and minc 10 with a draw of 137 gives 130; the maximum
                // is drawn up to maxb below playerBetMax and rounded by maxc. A zero step throws
                // on division and is ignored, leaving that limit as built.
                try {
                    //生成范围内的随机投注金额
                    if (systemConfig.getPlayerBetMinb() > 0 && systemConfig.getPlayerBetMaxb() > 0) {
                        //最小投注
                        long randomNum = TimeUtil.getRandomNuml(systemConfig.getPlayerBetMin(), systemConfig.getPlayerBetMin() + systemConfig.getPlayerBetMinb());
                        game.setMinBet((randomNum / systemConfig.getPlayerBetMinc()) * systemConfig.getPlayerBetMinc());
                        //最大投注
                        randomNum = TimeUtil.getRandomNuml(systemConfig.getPlayerBetMax() - systemConfig.getPlayerBetMaxb(), systemConfig.getPlayerBetMax());
                        game.setMaxBet((randomNum / systemConfig.getPlayerBetMaxc()) * systemConfig.getPlayerBetMaxc());
                    }
                } catch (Exception e) {

                }
                GameUtil.setGameParam(game, systemConfig);
                // A failure in either insert reaches the outer catch and ends the import for the
                // remaining events.
                gameService.insert(game);
                lossPerCentService.batchInsert(odds);
                count++;
            }
            apiLog.info("API8读取到[{}]场可用赛事", count);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks a random whitespace-separated entry that differs from home, redrawing until one does;
     * with a single entry, or when every entry equals home, it returns the first.
     */
    private String getRandomImgIcon(String imgs, String home) {
        if (StringUtils.isBlank(imgs)) {
            return "";
        }
        String[] split = imgs.split("\\s");
        while (split.length > 1 && !Arrays.stream(split).allMatch(home::equals)) {
            String item = split[TimeUtil.getRandomNum(0, split.length)];
            if (!item.equals(home)) {
                return item;
            }
        }
        return split[0];
    }
}
