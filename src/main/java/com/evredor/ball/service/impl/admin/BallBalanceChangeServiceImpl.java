package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.mapper.BallBalanceChangeMapper;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Serves balance-change records. It inserts them, finds one by player, type and order number, and
 * sums change amounts per type over a time range. The static queryCaseTime turns a report
 * request's time code or day range into millisecond bounds for report queries.
 */
@Service
public class BallBalanceChangeServiceImpl extends ServiceImpl<BallBalanceChangeMapper, BallBalanceChange> implements IBallBalanceChangeService {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Puts the period of the request into query as "begin" and "end" (epoch millis, both
     * inclusive), for the statisByPlayer statements of the report tables. Time code 1 is today, 2
     * yesterday, 3, 4 and 5 the last 7, 10 or 30 days up to the end of today. Without one of these
     * codes, the request's begin and end days (yyyy-MM-dd) apply; a missing or unreadable day adds
     * no bound on that side.
     */
    public static void queryCaseTime(DataCenterRequest request, Map<String, Object> query) {
        Integer time = request.getTime();
        long dayBegin = TimeUtil.getDayBegin().getTime();
        long dayEnd = TimeUtil.getDayEnd().getTime();
        // A null time is handled like an unknown code, so the request's own begin and end days
        // apply.
        switch (time == null ? 0 : time) {
            case 1:
                query.put("begin", dayBegin);
                query.put("end", dayEnd);
                return;
            case 2:
                query.put("begin", TimeUtil.getBeginDayOfYesterday().getTime());
                query.put("end", TimeUtil.getEndDayOfYesterday().getTime());
                return;
            case 3:
                // The range starts 7 whole days before today's start and ends at today's end, so
                // it spans today plus the 7 days before it, 8 calendar days in all; codes 4 and 5
                // work the same way with 10 and 30.
                query.put("begin", dayBegin - DAY * 7);
                query.put("end", dayEnd);
                return;
            case 4:
                query.put("begin", dayBegin - DAY * 10);
                query.put("end", dayEnd);
                return;
            case 5:
                query.put("begin", dayBegin - DAY * 30);
                query.put("end", dayEnd);
                return;
            default:
                break;
        }
        if (!StringUtils.isBlank(request.getBegin())) {
            try {
                // The begin day is parsed as the start of that day.
                query.put("begin", TimeUtil.stringToTimeStamp(request.getBegin(), "yyyy-MM-dd"));
            } catch (ParseException ignored) {
            }
        }
        if (!StringUtils.isBlank(request.getEnd())) {
            try {
                // Adding DAY - 1 moves the end to the last millisecond of that day: a day starting
                // at T gives an end of T + 86399999, so bets from that whole day match.
                query.put("end", TimeUtil.stringToTimeStamp(request.getEnd(), "yyyy-MM-dd") + DAY - 1);
            } catch (ParseException ignored) {
            }
        }
    }

    @Override
    public boolean insert(BallBalanceChange balanceChange) {
        return save(balanceChange);
    }

    @Override
    public BallBalanceChange findByPlayerOrderId(Integer type, String orderNo, Long playerId) {
        QueryWrapper<BallBalanceChange> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        query.eq("balance_change_type", type);
        query.eq("order_no", orderNo);
        query.last("limit 1");
        // getOne with false returns the first row instead of throwing on several, and null when
        // there is none.
        return getOne(query, false);
    }

    @Override
    public List<BallBalanceChange> statisHidden(Long start, Long end) {
        QueryWrapper<BallBalanceChange> query = new QueryWrapper<>();
        // The sum is aliased as change_money so that each returned entity carries its type's total
        // in changeMoney.
        query.select("sum(change_money) change_money,balance_change_type");
        query.ge("created_at", start);
        // An end of 0 means no upper bound; a null end would fail when it is unboxed for this
        // comparison.
        if (end != 0) {
            query.le("created_at", end);
        }
        query.groupBy("balance_change_type");
        return list(query);
    }
}
