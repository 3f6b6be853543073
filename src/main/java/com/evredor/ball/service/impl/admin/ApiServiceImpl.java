/*
 * Sends text to Telegram chats as JSON POSTs of chat_id and text, cutting long texts into parts of
 * at most 4096 characters. tgMultNoticeRe and tgMultNoticeWi run every 10 seconds. Each pops up to
 * 500 queued lines from its Redis list and joins them, one per line, into a single notice. That
 * notice goes through the same tgNotice path with the bot token and chat read from the API config.
 * createPerLossSelf is a static helper that turns an OddsDto into BallGameLossPerCent rows added
 * to the caller's list.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.bean.dto.api.OddsDto;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Telegram notices, and the self-made odds and random scores that Api8ServiceImpl gives its games.
 * Telegram is reached at {@code some.tg-server} (default https://api.telegram.org) plus
 * "/bot&lt;token&gt;/sendMessage". The fixture and odds refreshes of IApiService served a feed this
 * build does not read (Api8ServiceImpl brings the games); nothing calls them, and they only log.
 */
@Service
public class ApiServiceImpl implements IApiService {
    /**
     * Separate named loggers: API_LOG for the unserved refresh calls, TG_LOG for every Telegram
     * send.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    private Logger tgLog = LoggerFactory.getLogger("TG_LOG");

    /**
     * Telegram refuses longer texts, so longer notices go out in several messages.
     */
    private static final int TG_MAX_LENGTH = 4096;
    /**
     * Redis lists of queued deposit and withdrawal notices, drained by tgMultNoticeRe and
     * tgMultNoticeWi, at most QUEUE_BATCH lines per call.
     */
    private static final String QUEUE_RE = "ball_ball_logger_queue_re";
    private static final String QUEUE_WI = "ball_ball_logger_queue_wi";
    /**
     * At one drain every 10 seconds per queue, at most 500 lines leave each list per run; the rest
     * wait for later runs.
     */
    private static final int QUEUE_BATCH = 500;

    /**
     * Scores for games settled without an API: keys 0 to 2 are drawn for the half time and 2 to 5
     * for the full time, and every full-time score is at least every half-time score on both
     * sides.
     */
    public static final Map<Integer, int[]> customScoreMap = Map.of(
            0, new int[]{0, 0},
            1, new int[]{1, 0},
            2, new int[]{1, 1},
            3, new int[]{2, 1},
            4, new int[]{1, 2},
            5, new int[]{2, 2});

    @Value("${some.tg-server:https://api.telegram.org}")
    private String tgServer;

    @Resource
    private IBallApiConfigService apiConfigService;
    @Resource
    private RedisUtil redisUtil;

    /**
     * Adds one odds row of the game per score line of the setting, for gameType 1 (half time) or
     * 2 (full time).
     */
    public static void createPerLossSelf(OddsDto oddsDto, BallGame game, List<BallGameLossPerCent> list, int gameType) {
        // A null DTO or a null odds list adds nothing; otherwise list must be a non-null, mutable
        // list, and game must be non-null.
        if (oddsDto == null || oddsDto.getOdds() == null) {
            return;
        }
        // All rows made in one call share the same created and updated time.
        long now = System.currentTimeMillis();
        for (OddsDto.Odds odds : oddsDto.getOdds()) {
            BallGameLossPerCent item = BallGameLossPerCent.builder()
                    .gameId(game.getId())
                    .gameType(gameType)
                    .scoreHome(odds.getScoreHome())
                    .scoreAway(odds.getScoreAway())
                    .lossPerCent(odds.getLossPerCent())
                    .antiPerCent(odds.getAntiPerCent())
                    .build();
            item.setCreatedAt(now);
            item.setUpdatedAt(now);
            list.add(item);
        }
    }

    @Override
    public void refreshFixtures() {
        notServed("refreshFixtures");
    }

    @Override
    public void refreshFixturesTime() {
        notServed("refreshFixturesTime");
    }

    @Override
    public void refreshFixturesAll(boolean delFlag) {
        notServed("refreshFixturesAll");
    }

    @Override
    public void refreshFixturesAllTest(boolean delFlag) {
        notServed("refreshFixturesAllTest");
    }

    @Override
    public void refreshOdds() {
        notServed("refreshOdds");
    }

    @Override
    public void refreshOddsTest(Long gid, String bizCode) {
        notServed("refreshOddsTest");
    }

    private void notServed(String name) {
        apiLog.warn("{}: no fixture feed in this build, games come from API8", name);
    }

    /**
     * A notice about one game, to the admin chat.
     */
    @Override
    public void tgNotice(Long gid, String h) {
        // If the admin chat token or chat id is blank, the three-argument tgNotice logs and sends
        // nothing.
        BallApiConfig apiConfig = apiConfigService.getApiConfig();
        tgNotice("赛事[" + gid + "] " + h, apiConfig.getTg2Token(), apiConfig.getTg2Chat());
    }

    /**
     * Sends the text with the bot token to the chat. A blank text, token or chat sends nothing; a
     * failed request is only logged.
     */
    @Override
    public void tgNotice(String message, String token, String chatId) {
        // isAnyBlank also treats null as blank, so a missing config value never reaches the URL.
        if (StringUtils.isAnyBlank(message, token, chatId)) {
            tgLog.info("TG通知未发送(未配置):{}", message);
            return;
        }
        // The bot token goes into the URL path, so the same server setting works for every bot.
        String url = tgServer + "/bot" + token + "/sendMessage";
        // Parts are posted one after another in order; a part that fails is logged and the later
        // parts are still sent.
        for (String part : split(message)) {
            // LinkedHashMap keeps chat_id ahead of text in the JSON body.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("chat_id", chatId);
            body.put("text", part);
            try {
                String res = HttpUtil.doPost(url, null, JsonUtil.toJson(body));
                // Spaces are removed before the check, so both "ok":true and "ok" : true count as
                // success; a null or other response is logged as a failure.
                if (res == null || !res.replace(" ", "").contains("\"ok\":true")) {
                    tgLog.warn("TG通知失败:{}", res);
                }
            } catch (Exception e) {
                // Only the exception's toString is logged, with no stack trace.
                tgLog.warn("TG通知异常:{}", e.toString());
            }
        }
    }

    /**
     * Cuts at line ends into parts Telegram accepts; a single longer line is cut anywhere.
     */
    private List<String> split(String message) {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // String.split drops trailing empty strings, so the '\n' that sendQueue puts after every
        // line does not produce an empty final part.
        for (String line : message.split("\n")) {
            // The buffer is flushed first so the text stays in order; a 9000-character line gives
            // parts of 4096 and 4096, and its last 808 characters start the next buffer.
            while (line.length() > TG_MAX_LENGTH) {
                if (sb.length() > 0) {
                    parts.add(sb.toString());
                    sb.setLength(0);
                }
                parts.add(line.substring(0, TG_MAX_LENGTH));
                line = line.substring(TG_MAX_LENGTH);
            }
            // The +1 is the newline that would join the line to the buffer: a 4000-character
            // buffer plus a 96-character line gives 4000+1+96 = 4097, which is over the limit, so
            // the buffer is sent as a part first.
            if (sb.length() > 0 && sb.length() + 1 + line.length() > TG_MAX_LENGTH) {
                parts.add(sb.toString());
                sb.setLength(0);
            }
            // A newline goes only between lines, so no part starts with one; empty lines in the
            // middle are kept.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        if (sb.length() > 0) {
            parts.add(sb.toString());
        }
        return parts;
    }

    /**
     * Sends the queued deposit notices to the admin chat.
     */
    @Override
    @Scheduled(fixedDelay = 10000)
    public void tgMultNoticeRe() {
        // Deposit notices share the admin chat used by tgNotice(gid, h).
        BallApiConfig apiConfig = apiConfigService.getApiConfig();
        sendQueue(QUEUE_RE, apiConfig.getTg2Token(), apiConfig.getTg2Chat());
    }

    /**
     * Sends the queued withdrawal notices to the withdrawal chat.
     */
    @Override
    @Scheduled(fixedDelay = 10000)
    public void tgMultNoticeWi() {
        BallApiConfig apiConfig = apiConfigService.getApiConfig();
        sendQueue(QUEUE_WI, apiConfig.getTodoWiToken(), apiConfig.getTodoWiChat());
    }

    /**
     * Without a bot token or chat the queue is left as it is, so no notice is lost.
     */
    private void sendQueue(String queue, String token, String chatId) {
        if (StringUtils.isAnyBlank(token, chatId)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        Object item;
        // The count is tested before lpop, so the loop never pops a 501st item that it would then
        // leave out.
        while (count < QUEUE_BATCH && (item = redisUtil.lpop(queue)) != null) {
            // Each item is written through its toString, one per line.
            sb.append(item).append('\n');
            count++;
        }
        if (count == 0) {
            return;
        }
        tgLog.info("批量TG消息[{}]:{}", queue, count);
        tgNotice(sb.toString(), token, chatId);
    }
}
