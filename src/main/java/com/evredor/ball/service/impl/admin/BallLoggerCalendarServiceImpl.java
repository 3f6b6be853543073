/*
 * Keeps one calendar row per player per month, keyed by player_id and ymd_stamp (the month's first
 * day in milliseconds), whose dayView string is read and rewritten through UUIDUtil to mark and
 * count days. findByPlayer creates the current month's row when it is missing, and the update
 * methods change only dayView on an existing row. The run counts start from the current month and
 * step to older rows by descending id while UUIDUtil reports first == -1. repairBetDay validates a
 * date and the configured vipModel, then scans players on a pool thread to mark that day and, for
 * models 4 and 6, raise a bet counter. Every early return and the end of that scan delete the
 * Redis key open_1003.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerCalendar;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerCalendarMapper;
import com.evredor.ball.service.admin.IBallLoggerCalendarService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerCalendarServiceImpl extends ServiceImpl<BallLoggerCalendarMapper, BallLoggerCalendar>
        implements IBallLoggerCalendarService {
    @Resource
    IBallSystemConfigService systemConfigService;
    @Resource
    IBallPlayerService ballPlayerService;
    @Resource
    private RedisUtil redisUtil;

    /**
     * Inserts the current month's row with a fresh view from UUIDUtil.getToMonthView. If the save
     * throws, for example because the same player-month row was already inserted by another call,
     * the stored row is returned through findByPlayer instead.
     */
    @Override
    public BallLoggerCalendar initToMonth(BallPlayer player) {
        BallLoggerCalendar calendar = BallLoggerCalendar.builder().playerId(player.getId())
                .ymdStamp(TimeUtil.getBeginDayOfMonth().getTime()).build();
        String toMonthView = UUIDUtil.getToMonthView();
        calendar.setDayView(toMonthView);
        try {
            this.save(calendar);
        } catch (Exception e) {
            calendar = this.findByPlayer(player);
        }
        return calendar;
    }

    /**
     * Marks the day of time in the current month's row, creating that row if needed. It returns 1
     * on every path, so the result says nothing about success.
     */
    @Override
    public int updateDayView(long time, BallPlayer player, String type, int index) {
        BallLoggerCalendar view = findByPlayer(player);
        if (view == null) {
            return 1;
        }
        String s = UUIDUtil.setMonthView(time, view.getDayView(), type, index);
        // Only id and dayView are set on the edit entity, so updateById changes just the day view
        // and leaves playerId and ymdStamp as stored.
        BallLoggerCalendar edit = BallLoggerCalendar.builder().id(view.getId()).dayView(s).build();
        updateById(edit);
        return 1;
    }

    /**
     * Matches ymd_stamp to the start of the current month, and on a miss creates the row, so
     * callers such as serialDays get this month's row. getOne expects at most one row per player
     * and month.
     */
    @Override
    public BallLoggerCalendar findByPlayer(BallPlayer player) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", player.getId());
        queryWrapper.eq("ymd_stamp", TimeUtil.getBeginDayOfMonth().getTime());
        BallLoggerCalendar one = this.getOne(queryWrapper);
        if (one == null) {
            one = initToMonth(player);
        }
        return one;
    }

    /**
     * Unlike findByPlayer, this matches the exact stamp given and returns null when no row exists,
     * without creating one.
     */
    @Override
    public BallLoggerCalendar findByTime(BallPlayer player, long time) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", player.getId());
        queryWrapper.eq("ymd_stamp", time);
        BallLoggerCalendar one = this.getOne(queryWrapper);
        return one;
    }

    /**
     * The current month is counted with the flag true; later months are counted with false and
     * added. For example, counts 5, 30 and 12 with first values -1, -1 and 3 walk three rows and
     * return 47.
     */
    @Override
    public int serialDays(BallPlayer player, BallSystemConfig systemConfig) {
        BallLoggerCalendar thisMonth = findByPlayer(player);
        // This is true only when the player's wiClear is strictly greater than the configured
        // withdrawal clear count; equal values give false.
        boolean wiClear = player.getWiClear() > systemConfig.getWithdrawalClearCount();
        Map<String, Integer> data = UUIDUtil.countMonthView(thisMonth.getDayView(), true, wiClear);
        int count = data.get("count");
        while (true) {
            Integer first = data.get("first");
            if (first != -1) {
                break;
            }
            // getNextMonthView goes backwards by id, so null means the player has no older row and
            // the count ends.
            thisMonth = getNextMonthView(thisMonth);
            if (thisMonth == null) {
                break;
            }
            data = UUIDUtil.countMonthView(thisMonth.getDayView(), false, wiClear);
            count += data.get("count");
        }
        return count;
    }

    /**
     * Returns every row of the player, newest insert first.
     */
    @Override
    public List<BallLoggerCalendar> queryList(Long playerId) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", playerId);
        queryWrapper.orderByDesc("id");
        return this.list(queryWrapper);
    }

    /**
     * Rejects the request before any work unless ymd parses as yyyy-MM-dd, lies within the last 48
     * hours and vipModel is 4, 5 or 6.
     */
    @Override
    public void repairBetDay(final String playerName, final String ymd) {
        final BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        try {
            long l = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
            // The limit is 2 × 86,400,000 ms. A date two days back is already over 48 hours old
            // once any of today has passed, so in practice only today and yesterday are accepted,
            // and tomorrow fails the first test.
            if (l > System.currentTimeMillis() || (System.currentTimeMillis() - l) > 86400000L * 2) {
                redisUtil.del("open_1003");
                return;
            }
        } catch (ParseException e) {
            redisUtil.del("open_1003");
            return;
        }
        final Integer vipModel = systemConfig.getVipModel();
        // Only models 4, 5 and 6 have a repair routine; any other value ends the request and
        // clears open_1003.
        if (vipModel != 4 && vipModel != 5 && vipModel != 6) {
            redisUtil.del("open_1003");
            return;
        }
        // The scan runs on the pool, so this call returns at once. The captured values are final
        // so the anonymous Runnable can use them.
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                int pageNo = 1;
                int pageSize = 2000;
                while (true) {
                    // A fresh filter is built for each page. accountType 2 is always required, and
                    // a blank playerName leaves username unset so all such players are scanned.
                    BallPlayer build = BallPlayer.builder().accountType(2).build();
                    if (!StringUtils.isBlank(playerName)) {
                        build.setUsername(playerName);
                    }
                    // pageNo++ moves to the next page of 2000. The loop stops only when a page is
                    // null, empty or starts with a null entry.
                    SearchResponse<BallPlayer> search = ballPlayerService.search(build, pageNo++, pageSize, true);
                    List<BallPlayer> results = search.getResults();
                    if (results != null && !results.isEmpty() && results.get(0) != null) {
                        for (BallPlayer item : results) {
                            try {
                                switch (vipModel) {
                                    case 4:
                                        repairBetDay4(item, ymd);
                                        break;
                                    case 5:
                                        repairBetDay5(item, ymd);
                                        break;
                                    case 6:
                                        repairBetDay6(item, ymd);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Reaching the end of the players is the normal exit of the scan, and it
                        // clears open_1003 like the rejection paths.
                        redisUtil.del("open_1003");
                        return;
                    }
                }
            }
        });
    }

    /**
     * Same backward walk as serialDays, but each month is counted with UUIDUtil.countMonthViewAll.
     */
    @Override
    public int serialDaysAll(BallPlayer player, BallSystemConfig systemConfig) {
        BallLoggerCalendar thisMonth = findByPlayer(player);
        boolean wiClear = player.getWiClear() > systemConfig.getWithdrawalClearCount();
        Map<String, Integer> data = UUIDUtil.countMonthViewAll(thisMonth.getDayView(), true, wiClear);
        int count = data.get("count");
        while (true) {
            Integer first = data.get("first");
            if (first != -1) {
                break;
            }
            thisMonth = getNextMonthView(thisMonth);
            if (thisMonth == null) {
                break;
            }
            data = UUIDUtil.countMonthViewAll(thisMonth.getDayView(), false, wiClear);
            count += data.get("count");
        }
        return count;
    }

    /**
     * Marks the day of createdAt in the row whose ymd_stamp equals time. A missing row makes this
     * a no-op, since findByTime does not create one.
     */
    @Override
    public void updateDayView(Long createdAt, BallPlayer byUsername, String type, int index, long time) {
        BallLoggerCalendar view = findByTime(byUsername, time);
        if (view == null) {
            return;
        }
        String s = UUIDUtil.setMonthView(createdAt, view.getDayView(), type, index);
        BallLoggerCalendar edit = BallLoggerCalendar.builder().id(view.getId()).dayView(s).build();
        updateById(edit);
    }

    /**
     * Skips players with no row for ymd's month or whose day already reads "1". The count comes
     * from betCountc with vipLevel for today, or from betCountb with vipLevelb for an earlier day,
     * and both are written back as betCountc and vipLevel.
     */
    private void repairBetDay4(BallPlayer player, String ymd) throws ParseException {
        String now = TimeUtil.longToStringYmd(System.currentTimeMillis());
        BallLoggerCalendar byYmd = getByYmd(player, ymd);
        if (byYmd == null) {
            return;
        }
        String isBet = UUIDUtil.getDayView(byYmd.getDayView(), ymd);
        if ("1".equals(isBet)) {
            return;
        }
        int betCount;
        int level;
        if (now.equals(ymd)) {
            String todayBet = "player_day_bet_todayc:" + player.getId().toString() + TimeUtil.longToStringYmd(System.currentTimeMillis());
            // The today flag key ends with today's yyyy-MM-dd and gets an expiry of 172800 less
            // getRandomNum(1000, 2000).
            redisUtil.set(todayBet, 1, 86400L * 2 - TimeUtil.getRandomNum(1000, 2000));
            betCount = player.getBetCountc() + 1;
            level = player.getVipLevel();
        } else {
            betCount = player.getBetCountb() + 1;
            level = player.getVipLevelb();
        }
        // The day is marked before the player is edited. If editOnly then fails, a rerun sees "1"
        // and does not add the count again.
        updateDayView(player, "1", 0, ymd);
        BallPlayer edit = BallPlayer.builder().betCountc(betCount).vipLevel(level).build();
        edit.setId(player.getId());
        ballPlayerService.editOnly(edit);
    }

    /**
     * Only marks the day; no player counter changes in this model.
     */
    private void repairBetDay5(BallPlayer player, String ymd) throws ParseException {
        BallLoggerCalendar byYmd = getByYmd(player, ymd);
        if (byYmd == null) {
            return;
        }
        String isBet = UUIDUtil.getDayView(byYmd.getDayView(), ymd);
        if ("1".equals(isBet)) {
            return;
        }
        updateDayView(player, "1", 0, ymd);
    }

    /**
     * Both branches add one to betCountd. The today branch also sets the same today flag key as
     * repairBetDay4.
     */
    private void repairBetDay6(BallPlayer player, String ymd) throws ParseException {
        String now = TimeUtil.longToStringYmd(System.currentTimeMillis());
        BallLoggerCalendar byYmd = getByYmd(player, ymd);
        if (byYmd == null) {
            return;
        }
        String isBet = UUIDUtil.getDayView(byYmd.getDayView(), ymd);
        if ("1".equals(isBet)) {
            return;
        }
        int betCount;
        if (now.equals(ymd)) {
            String todayBet = "player_day_bet_todayc:" + player.getId().toString() + TimeUtil.longToStringYmd(System.currentTimeMillis());
            redisUtil.set(todayBet, 1, 86400L * 2 - TimeUtil.getRandomNum(1000, 2000));
            betCount = player.getBetCountd() + 1;
        } else {
            betCount = player.getBetCountd() + 1;
        }
        updateDayView(player, "1", 0, ymd);
        BallPlayer edit = BallPlayer.builder().betCountd(betCount).build();
        edit.setId(player.getId());
        ballPlayerService.editOnly(edit);
    }

    /**
     * Turns any yyyy-MM-dd date into the first of its month by keeping the first seven characters
     * (yyyy-MM) and appending -01, then looks up that month's row. It returns null when the row is
     * missing instead of creating it.
     */
    BallLoggerCalendar getByYmd(BallPlayer player, String ymd) throws ParseException {
        ymd = ymd.substring(0, 7) + "-01";
        long ymdTime = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", player.getId());
        queryWrapper.eq("ymd_stamp", ymdTime);
        BallLoggerCalendar one = this.getOne(queryWrapper);
        return one;
    }

    public void updateDayView(BallPlayer player, String type, int index, String ymd) throws ParseException {
        BallLoggerCalendar one = getByYmd(player, ymd);
        if (one == null) {
            return;
        }
        // The full ymd timestamp, not the month start, goes to setMonthView so the mark falls on
        // that day.
        String s = UUIDUtil.setMonthView(TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd"), one.getDayView(), type, index);
        BallLoggerCalendar edit = BallLoggerCalendar.builder().id(one.getId()).dayView(s).build();
        this.updateById(edit);
    }

    /**
     * Despite the name, this returns the player's row with the largest id below the given one,
     * which is the row inserted just before it, or null when none exists.
     */
    private BallLoggerCalendar getNextMonthView(BallLoggerCalendar calendar) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.lt("id", calendar.getId());
        queryWrapper.eq("player_id", calendar.getPlayerId());
        queryWrapper.orderByDesc("id");
        queryWrapper.last("limit 1");
        return this.getOne(queryWrapper);
    }


}
