/*
 * Tracks each player's daily betting target and reports on target records. betAimMult keeps a
 * running count and amount per player and day in Redis. Once both configured thresholds are
 * reached, it returns a filled but unsaved BallPlayerAim and sets a Redis flag that makes later
 * bets that day return early. The query methods read the aim table by subordinate tree prefix and
 * by date columns. The backType config chooses between the start_ columns, taken from the game
 * start time, and the plain date columns.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerAim;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.redis.DayAim;
import com.evredor.ball.bean.dto.req.report.ReportStandardRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallPlayerAimMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallPlayerAimService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 服务实现类
 * </p>
 **/
@Service
public class BallPlayerAimServiceImpl extends ServiceImpl<BallPlayerAimMapper, BallPlayerAim> implements IBallPlayerAimService {

    /**
     * Holds the per-day bet counters and "met today" flags used by betAimMult, and the first-id
     * cache used by statis.
     */
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBasePlayerService basePlayerService;
    @Autowired
    BallPlayerAimMapper mapper;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IBallPlayerService ballPlayerService;

    @Override
    public BallPlayerAim insert(BallPlayerAim playerAim) {
        // Returns the same object that was passed in, after saving it.
        this.save(playerAim);
        return playerAim;
    }

    @Override
    public BallPlayerAim findToday(String column, String ymd, Long player_id) {

        // Matches the player and a date column chosen by the caller ("start_ymd" or "ymd"); getOne
        // with false returns the first match instead of throwing when several rows match.
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", player_id);
        queryWrapper.eq(column, ymd);
        return this.getOne(queryWrapper, false);
    }

    @Override
    public void betAim(BallBet ballBet) {
    }

    @Override
    public BallPlayerAim betAimMult(BallBet ballBet, BallSystemConfig systemConfig) {
        //多少秒限制过期
        long towday = 2 * 60 * 60 * 24L - TimeUtil.getRandomNum(1000, 2000);
        // towday is a TTL in seconds: two days minus a random 1000 to 2000 seconds, e.g. 172800 -
        // 1500 = 171300. The day is taken from the bet start time when backType is 0 and from the
        // settlement time otherwise, and it keys both Redis entries and the date lookup.
        String ymd = TimeUtil.longToStringYmd(systemConfig.getBackType() == 0 ? ballBet.getStartTime() : ballBet.getSettlementTime());
        //当天已达标标记
        String keyToday = "player_day_bet_aim_today:" + ballBet.getPlayerId().toString() + ymd;
        Object o1 = redisUtil.get(keyToday);
        // The flag means the target was already met for this player and day, so no database or
        // counter work is done.
        if (o1 != null) {
            return null;
        }
        // Catches days whose flag expired or was never set. An existing record restores the flag
        // and drops the counter, because that day no longer needs counting.
        BallPlayerAim today = findToday(systemConfig.getBackType() == 0 ? "start_ymd" : "ymd", ymd, ballBet.getPlayerId());
        // The player id and ymd are joined with no separator.
        String key = "player_day_bet_aim:" + ballBet.getPlayerId() + ymd;
        if (today != null) {
            redisUtil.set(keyToday, "0", towday);
            redisUtil.del(key);
            return null;
        }
        // The player and game are loaded only once no record exists for the day; their fields fill
        // the record.
        BallPlayer player = basePlayerService.findById(ballBet.getPlayerId());
        // dayAimBetc is the required bet count and dayAimBetm the required total in whole units;
        // the total is scaled by PLAYER_MONEY_UNIT before it is compared with bet amounts.
        Integer dayAimBetc = systemConfig.getDayAimBetc();
        Integer dayAimBetm = systemConfig.getDayAimBetm();
        // Expects ymd as yyyy-MM-dd: index 0 is the year and index 1 the month.
        String[] ymdArr = ymd.split("-");
        int weekOfYear = TimeUtil.getWeekByTime(ballBet.getCreatedAt());
        BallGame game = gameService.getById(ballBet.getGameId());
        int startWeekOfYear = TimeUtil.getNowWeekOfYear(game.getStartTime());
        String startYmd = TimeUtil.longToStringYmd(game.getStartTime());
        String[] startYmdArr = startYmd.split("-");

        //只要有一单超的,直接返回达标记录
        if (dayAimBetc.intValue() == 1) {
            // With a required count of 1, one bet at or above the total qualifies at once without
            // reading the counter; e.g. dayAimBetm 100 needs a bet of at least 100 *
            // PLAYER_MONEY_UNIT. A smaller bet falls through to the counter.
            if (ballBet.getBetMoney() >= dayAimBetm * BigDecimalUtil.PLAYER_MONEY_UNIT) {
                // The record is only built here; saving it is left to the caller.
                BallPlayerAim save = BallPlayerAim.builder().
                        playerId(ballBet.getPlayerId()).
                        createdAt(System.currentTimeMillis()).
                        ymd(ymd).
                        year(Integer.parseInt(ymdArr[0])).
                        month(Integer.parseInt(ymdArr[1])).
                        week(weekOfYear).
                        playerName(ballBet.getUsername()).
                        step(player.getVipRank()).
                        superTree(player.getSuperTree()).
                        superiorName(player.getSuperiorName()).
                        startTime(game.getStartTime()).
                        startYmd(startYmd).
                        startMonth(Integer.parseInt(startYmdArr[1])).
                        startYear(Integer.parseInt(startYmdArr[0])).
                        startWeek(startWeekOfYear).
                        build();
                String superTree = player.getSuperTree();
                setTopName(save, superTree);
                // The flag is set only on qualifying, so the next bets that day return early.
                redisUtil.set(keyToday, "0", towday);
                return save;
            }
        }
        // The counter is a DayAim holding count and money, stored with toString and read back with
        // JsonUtil.fromJson, so those two formats must stay compatible.
        Object o = redisUtil.get(key);
        if (o != null) {
            try {
                DayAim dayAim = JsonUtil.fromJson(o.toString(), DayAim.class);
                // Every bet adds one to the count and its amount to money. Both thresholds must be
                // met: with betc 3 and betm 100, bets of 50, 30 and 40 units give count 3 and 120
                // units on the third bet, which qualifies.
                dayAim.setCount(dayAim.getCount() + 1);
                dayAim.setMoney(ballBet.getBetMoney() + dayAim.getMoney());
                if (dayAim.getCount() >= dayAimBetc && dayAim.getMoney() >= dayAimBetm * BigDecimalUtil.PLAYER_MONEY_UNIT) {
                    BallPlayerAim save = BallPlayerAim.builder().
                            playerId(ballBet.getPlayerId()).
                            createdAt(System.currentTimeMillis()).
                            ymd(ymd).
                            year(Integer.parseInt(ymdArr[0])).
                            month(Integer.parseInt(ymdArr[1])).
                            week(weekOfYear).
                            playerName(ballBet.getUsername()).
                            step(player.getVipRank()).
                            superTree(player.getSuperTree()).
                            superiorName(player.getSuperiorName()).
                            startTime(game.getStartTime()).
                            startYmd(startYmd).
                            startMonth(Integer.parseInt(startYmdArr[1])).
                            startYear(Integer.parseInt(startYmdArr[0])).
                            startWeek(startWeekOfYear).
                            build();
                    String superTree = player.getSuperTree();
                    setTopName(save, superTree);
                    redisUtil.set(keyToday, "0", towday);
                    return save;
                } else {
                    // Not yet met: the updated counter is written back, which also renews its TTL.
                    redisUtil.set(key, dayAim.toString(), towday);
                    return null;
                }
            } catch (IOException e) {
                // If the counter can't be parsed, this bet isn't counted and the stored counter
                // stays as it was.
                return null;
            }
        } else {
            // The first counted bet of the day starts the counter at 1 with this bet's amount.
            redisUtil.set(key, DayAim.builder().count(1).money(ballBet.getBetMoney()).build().toString(), towday);
            return null;
        }
    }

    @Override
    public BallPlayerAim statis(ReportStandardRequest reportStandardRequest, BallPlayer byUsername, Integer pageNo, Integer pageSize, BallSystemConfig systemConfig) {

        // The keys put here are the parameter names read by mapper.statisFirstId and
        // mapper.statis.
        Map<String, Object> queryParam = new HashMap();
        //查询层级数
        if (reportStandardRequest.getTreeType() == null || reportStandardRequest.getTreeType() == 2) {
            // Depth limit: a treeType of null or 2 uses vipRank + PLAYER_QUERY_STEP, any other
            // value uses vipRank + 2, e.g. rank 3 gives step 5.
            queryParam.put("step", byUsername.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        } else {
            queryParam.put("step", byUsername.getVipRank() + 2);
        }
        // LIKE pattern for descendants: own tree + own id + an escaped literal underscore + %,
        // e.g. tree "_1_" and id 7 give "_1_7\_%".
        queryParam.put("superTree", byUsername.getSuperTree() + byUsername.getId() + "\\_%");
        long begin = 0L;
        long end = 0L;
        if (systemConfig != null) {
            // backType is 1 when no config is given.
            queryParam.put("backType", systemConfig.getBackType());
        } else {
            queryParam.put("backType", 1);
        }
        // Time codes: 1 today, 2 the month given in begin, 3 the configured current week, 5 the
        // current month, 7 the day given in begin. Any other code adds no date or aim filter.
        switch (reportStandardRequest.getTime()) {
            case 2:
                try {
                    // begin is expected as yyyy-MM; a parse failure falls back to the current year
                    // and month.
                    String[] begin1 = reportStandardRequest.getBegin().split("-");
                    queryParam.put("year", Integer.parseInt(begin1[0]));
                    queryParam.put("month", Integer.parseInt(begin1[1]));
                } catch (Exception e) {
                    String[] begin1 = TimeUtil.longToStringYmd(System.currentTimeMillis()).split("-");
                    queryParam.put("year", Integer.parseInt(begin1[0]));
                    queryParam.put("month", Integer.parseInt(begin1[1]));
                }
                try {
                    queryParam.put("aim", systemConfig.getMonthAim());
                    // gt is the first day of that month. If begin + "-01" doesn't parse, gt is
                    // left out but aim is still set.
                    long l = TimeUtil.stringToTimeStamp(reportStandardRequest.getBegin() + "-01", "yyyy-MM-dd");
                    queryParam.put("gt", l);
                } catch (ParseException e) {
                }
                break;
            case 7:
                // begin is used verbatim as the ymd value.
                queryParam.put("ymd", reportStandardRequest.getBegin());
                queryParam.put("aim", systemConfig.getDayAimBetc());
                try {
                    long l = TimeUtil.stringToTimeStamp(reportStandardRequest.getBegin(), "yyyy-MM-dd");
                    queryParam.put("gt", l);
                } catch (ParseException e) {
                }
                break;
            case 1:
                queryParam.put("ymd", TimeUtil.longToStringYmd(System.currentTimeMillis()));
                queryParam.put("aim", systemConfig.getDayAimBetc());
                queryParam.put("gt", TimeUtil.getDayBegin().getTime());
                break;
            case 3:
                // The week start comes from the config, and the week number and year are derived
                // from it. The year goes in as a four-character string, while the other cases
                // store ints.
                Map<String, Long> weekBegin = TimeUtil.getThisWeekTimeFromSys(systemConfig);
                int nowWeekBySys = TimeUtil.getNowWeekOfYear(weekBegin.get("begin"));
                String ymd = TimeUtil.longToStringYmd(weekBegin.get("begin"));
                queryParam.put("week", nowWeekBySys);
                queryParam.put("year", ymd.substring(0, 4));
                queryParam.put("aim", systemConfig.getWeekAim());
                queryParam.put("gt", TimeUtil.getThisWeekTimeFromSys(systemConfig).get("begin"));
                break;
            case 5:
                //月的话查开始时间在范围之内的
                String[] begin1 = TimeUtil.longToStringYmd(System.currentTimeMillis()).split("-");
                queryParam.put("year", Integer.parseInt(begin1[0]));
                queryParam.put("month", Integer.parseInt(begin1[1]));
                queryParam.put("aim", systemConfig.getMonthAim());
                queryParam.put("gt", TimeUtil.getBeginDayOfMonth().getTime());
                break;
        }
        if (begin != 0 && end != 0) {
            queryParam.put("begin", begin);
            queryParam.put("end", end);
        }
        // The first matching id is cached per time code and begin value, shared by every caller,
        // until the key expires.
        String pcaKey = "pca:" + reportStandardRequest.getTime() + ":" + reportStandardRequest.getBegin();
        // An id of 0 is cached too, which lets a lookup that found no rows be answered from Redis.
        Object o1 = redisUtil.get(pcaKey);
        Long fid = 0L;
        if (o1 == null) {
            fid = mapper.statisFirstId(queryParam);
            if (fid == null)
                fid = 0L;
            if (reportStandardRequest.getTime() == 1 && fid == 0L) {
                redisUtil.set(pcaKey, fid, 10 * 60L);
                //这样最多十分钟到天结束时候才能有数据
            } else {
                // TTL runs to the end of today, e.g. at 23:00 about 3600 seconds. A today query
                // with no rows instead uses 600 seconds.
                redisUtil.set(pcaKey, fid, (TimeUtil.getDayEnd().getTime() - System.currentTimeMillis()) / 1000);
            }
        } else {
            // The cached value is read back through its string form.
            fid = Long.parseLong(o1.toString());
        }
        // 0 means no matching row, so statis is not run.
        if (fid == 0L) {
            return null;
        }
        // The first id becomes a lower bound on ids for the main statistics query.
        queryParam.put("gt_id", fid);
        BallPlayerAim aim = mapper.statis(queryParam);
        return aim;
    }

    @Override
    @Cacheable(value = "player_aim_list", key = "#currentUser.id+'-'+#pageNo+'-'+#pageSize")
    public SearchResponse<BallPlayerAim> search(BallPlayer currentUser, Integer pageNo, Integer pageSize) {

        // The cache key holds only the user id, page number and size, so a cached page is served
        // unchanged after config or data changes until that entry is removed.
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();

        SearchResponse<BallPlayerAim> response = new SearchResponse<>();
        Page<BallPlayerAim> page = new Page(pageNo, pageSize);
        QueryWrapper<BallPlayerAim> query = new QueryWrapper<>();
        // Each result row is one player with the number of their aim records this month.
        query.select("count(id) aim_days,player_name");
        // Picks start_year/start_month or year/month according to backType.
        String backType = systemConfig.getBackType() == 0 ? "start_" : "";
        // Strictly below vipRank + PLAYER_QUERY_STEP.
        query.lt("step", currentUser.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        String[] begin1 = TimeUtil.longToStringYmd(System.currentTimeMillis()).split("-");
        query.eq(backType + "year", Integer.parseInt(begin1[0]));
        query.eq(backType + "month", Integer.parseInt(begin1[1]));
        query.groupBy("player_id");
        // likeRight appends %, so all players under this user's tree branch match.
        query.likeRight("super_tree", currentUser.getSuperTree() + currentUser.getId() + "\\_");
        // Keeps players still below the monthly aim; with monthAim 20, players with 1 to 19 days.
        query.having("aim_days < " + systemConfig.getMonthAim());
        query.orderByDesc("aim_days");
        // Paging counts the grouped player rows.
        IPage<BallPlayerAim> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public int insertMult(List<BallPlayerAim> aims) {
        try {
            // Any exception is printed and 0 is returned, the same value as inserting no rows.
            return mapper.insertMult(aims);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object statisYmdByUsernames(String username) {
//        查上个月最后一个id,步骤一
        QueryWrapper queryWrapper = new QueryWrapper();
        // Previous month: January gives December of the year before, any other month gives month -
        // 1 of the same year.
        int nowMonth = TimeUtil.getNowMonth();
        Integer nowYear = TimeUtil.getNowYear();
        queryWrapper.eq("start_year", nowMonth == 1 ? nowYear - 1 : nowYear);
        queryWrapper.eq("start_month", nowMonth == 1 ? 12 : nowMonth - 1);
        // The highest id from last month is used as the lower bound for each per-user count below.
        queryWrapper.orderByDesc("id");
        queryWrapper.last("limit 1");
        BallPlayerAim one = this.getOne(queryWrapper);
        if (one == null) {
            return BaseResponse.failedWithMsg("没有数据");
        }
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        StringBuilder sb = new StringBuilder();
        // Usernames are split on whitespace; names with no matching player are skipped.
        String[] split = username.split("\\s");
        for (String item : split) {
            BallPlayer byUsername = basePlayerService.findByUsername(item.trim());
            if (byUsername == null)
                continue;
            QueryWrapper query = new QueryWrapper();
            query.select("count(id) aim_days");
            query.gt("id", one.getId());
            query.eq("start_year", nowYear);
            query.eq("start_month", nowMonth);
            query.lt("step", byUsername.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
            query.likeRight("super_tree", byUsername.getSuperTree() + byUsername.getId() + "\\_");
            query.groupBy("player_id");
            // One grouped row per player who reached the monthly aim, so the list size is the
            // count of such players.
            query.having("aim_days >= " + systemConfig.getMonthAim());
            List count = this.list(query);
            // Each output line is "username qualifiedCount countThreePlayer" followed by a
            // newline.
            sb.append(byUsername.getUsername());
            sb.append(" ");
            sb.append(count.size());
            sb.append(" ");
            sb.append(ballPlayerService.countThreePlayer(byUsername));
            sb.append("\n");
        }
        // The StringBuilder itself is returned as the response body.
        return sb;
    }

    @Override
    public List<BallPlayerAim> statisToMonth() {
        QueryWrapper queryWrapper1 = new QueryWrapper();
        queryWrapper1.eq("start_year", TimeUtil.getNowYear());
        queryWrapper1.eq("start_month", TimeUtil.getNowMonth());
        queryWrapper1.last("limit 1");
        // One row from the current month supplies the id used as a lower bound for the grouped
        // query.
        BallPlayerAim one = this.getOne(queryWrapper1);
        if (one == null) {
            return new ArrayList<>();
        }
        QueryWrapper query = new QueryWrapper();
        query.ge("id",one.getId());
        query.eq("start_year", TimeUtil.getNowYear());
        query.eq("start_month", TimeUtil.getNowMonth());
        query.groupBy("player_id");
        query.orderByDesc("start_ymd");
        // created_at carries each player's record count for the month and start_ymd their latest
        // day.
        query.select("count(id) created_at,player_id,player_name,step,super_tree,max(start_ymd) start_ymd");
        List<BallPlayerAim> list = this.list(query);
        return list;
    }

    /**
     * superTree "0" or "_" leaves topName unset. Otherwise the leading "_" makes split[0] empty,
     * so split[1] is the first id: "_12_34_" gives player 12. A bad id or a missing player leaves
     * topName unset.
     */
    private void setTopName(BallPlayerAim save, String superTree) {
        //顶级名
        if (superTree.equals("0") || superTree.equals("_")) {
        } else {
            String[] split = superTree.split("_");
            try {
                BallPlayer superPlayer = basePlayerService.findById(Long.parseLong(split[1]));
                save.setTopName(superPlayer.getUsername());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Computes the previous rebate week's window and puts it in query as begin and end.
     */
    private void getLastWeekTime(BallSystemConfig systemConfig, Map<String, Object> query) {
        Integer switchRebate = systemConfig.getSwitchRebate();
        long begin = 0L;
        long end = 0L;
        long configTime = 0L;
        // Maps the weekday number so that 1 becomes 7 and every other value drops by one, to
        // compare with rebateWeek on a 1 to 7 scale.
        int nowWeek = TimeUtil.getNowWeek();
        if (nowWeek == 1) {
            nowWeek = 7;
        } else {
            nowWeek--;
        }
        Integer rebateWeek = systemConfig.getRebateWeek();
        if (switchRebate == 1) {
            String rebateTime = systemConfig.getRebateTime();
            //判断当前星期
            if (nowWeek > rebateWeek) {
                //上周
                begin = TimeUtil.getBeginDayOfWeek().getTime();
                end = TimeUtil.getEndDayOfWeek().getTime();
            } else if (nowWeek < rebateWeek) {
                //上上周
                begin = TimeUtil.getBeginDayOfLastWeek().getTime();
                end = TimeUtil.getEndDayOfLastWeek().getTime();
            } else {
                //一样,就看当前时间和规定时间比较
                long l = TimeUtil.hmsGetH(rebateTime);
                // On the rebate weekday itself, the current hour compared with the hour of
                // rebateTime picks the week.
                if (TimeUtil.getNowHour() < l) {
                    //上周
                    begin = TimeUtil.getBeginDayOfWeek().getTime();
                    end = TimeUtil.getEndDayOfWeek().getTime();
                } else {
                    //上上周
                    begin = TimeUtil.getBeginDayOfLastWeek().getTime();
                    end = TimeUtil.getEndDayOfLastWeek().getTime();
                }
            }
            // Offset from the week start to the rebate moment: rebateWeek 3 adds 2 × 86,400,000 ms
            // plus hmsToMills(rebateTime). With rebateWeek 1 the offset stays 0, so the time of
            // day isn't added.
            if (rebateWeek > 1) {
                configTime += 24 * 60 * 60 * 1000L * (rebateWeek - 1);
                configTime += TimeUtil.hmsToMills(rebateTime);
            }
        } else {
            begin = TimeUtil.getBeginDayOfWeek().getTime();
            end = TimeUtil.getEndDayOfWeek().getTime();
        }
        begin = begin + configTime;
        end = end + configTime;
        // 604800000 ms is seven days, so the whole window moves back one week.
        begin = begin - 604800000L;
        end = end - 604800000L;
        query.put("begin", begin);
        query.put("end", end);
    }

    /**
     * Puts a window from the start of the current rebate week, built with the same weekday and
     * offset rules, up to now into query.
     */
    private void setThisWeekTime(BallSystemConfig systemConfig, Map<String, Object> query) {
        Integer switchRebate = systemConfig.getSwitchRebate();
        long begin = TimeUtil.getBeginDayOfWeek().getTime();
        long end;
        long configTime = 0L;
        int nowWeek = TimeUtil.getNowWeek();
        if (nowWeek == 1) {
            nowWeek = 7;
        } else {
            nowWeek--;
        }
        Integer rebateWeek = systemConfig.getRebateWeek();

        if (switchRebate == 1) {
            String rebateTime = systemConfig.getRebateTime();
            //判断当前星期
            if (nowWeek > rebateWeek) {
                //本周
                begin = TimeUtil.getBeginDayOfWeek().getTime();
            } else if (nowWeek < rebateWeek) {
                //上周
                begin = TimeUtil.getBeginDayOfLastWeek().getTime();
            } else {
                //一样,就看当前时间和规定时间比较
                long l = TimeUtil.hmsGetH(rebateTime);
                if (TimeUtil.getNowHour() < l) {
                    //本周
                    begin = TimeUtil.getBeginDayOfWeek().getTime();
                } else {
                    //上周
                    begin = TimeUtil.getBeginDayOfLastWeek().getTime();
                }
            }
            if (rebateWeek > 1) {
                configTime += 24 * 60 * 60 * 1000L * (rebateWeek - 1);
                configTime += TimeUtil.hmsToMills(rebateTime);
            }
        } else {
            begin = TimeUtil.getBeginDayOfWeek().getTime();
        }
        begin = begin + configTime;
        // The end is always the current time, so the window is open-ended up to now.
        end = System.currentTimeMillis();

        query.put("begin", begin);
        query.put("end", end);
    }
}
