/*
 * Reads and updates withdrawal log rows through the MyBatis-Plus base service. It covers lookups
 * by order number, aggregate queries that put a sum or count into an entity field by column alias,
 * and a bulk status change from a comma-separated order list. getDayOrderNo is the only method
 * that uses the injected RedisUtil, which it uses to keep a per-second sequence. No method depends
 * on another having been called first.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.mapper.BallLoggerWithdrawalMapper;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerWithdrawalServiceImpl extends ServiceImpl<BallLoggerWithdrawalMapper, BallLoggerWithdrawal> implements IBallLoggerWithdrawalService {

    @Autowired
    private RedisUtil redisUtil;

    @Override
    public Boolean edit(BallLoggerWithdrawal withdrawal) {
        // Returns true when updateById reports at least one affected row.
        return updateById(withdrawal);
    }

    @Override
    public BallLoggerWithdrawal findByOrderNo(String orderNo) {
        QueryWrapper<BallLoggerWithdrawal> query = new QueryWrapper<>();
        query.eq("order_no", orderNo);
        // The "limit 1" and getOne(query, false) work together so that a repeated order number
        // gives the first row instead of an exception; no match gives null.
        query.last("limit 1");
        return getOne(query, false);
    }

    /**
     * The sequence is a Redis counter per second that lives two seconds, so numbers stay unique
     * across instances sharing the Redis.
     */
    @Override
    public String getDayOrderNo() {
        String second = TimeUtil.longToStringYmd(System.currentTimeMillis(), "yyyyMMddHHmmss");
        String key = "day_order_no:" + second;
        // incr returns the count for this second, so the third call within one second gets seq 3
        // and the suffix "0003".
        long seq = redisUtil.incr(key, 1L);
        // The TTL is reset to 2 seconds on every call, so the key expires 2 seconds after the last
        // order of its second.
        redisUtil.expire(key, 2);
        // The modulo keeps the suffix at four digits, so the result is always 14 timestamp digits
        // plus 4 sequence digits.
        return second + String.format("%04d", seq % 10000);
    }

    @Override
    public int countSaveIp(String ip) {
        QueryWrapper<BallLoggerWithdrawal> query = new QueryWrapper<>();
        // The alias puts the count into playerId.
        query.select("count(distinct player_id) player_id");
        query.eq("ip_addr", ip);
        BallLoggerWithdrawal one = getOne(query, false);
        // Counts distinct players who withdrew from this IP; no row or a null count gives 0.
        return one == null || one.getPlayerId() == null ? 0 : one.getPlayerId().intValue();
    }

    @Override
    public int statisPlayerCount(Long playerId) {
        QueryWrapper<BallLoggerWithdrawal> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        // count returns a long, which is narrowed to int here.
        return (int) count(query);
    }

    @Override
    public Long statisTotalNot() {
        QueryWrapper<BallLoggerWithdrawal> query = new QueryWrapper<>();
        query.select("sum(money) money");
        query.in("status", 1, 2, 5, 6);
        BallLoggerWithdrawal one = getOne(query, false);
        // Sums money over status 1, 2, 5 and 6; no rows or a null sum gives 0.
        return one == null || one.getMoney() == null ? 0L : one.getMoney();
    }

    @Override
    public BallLoggerWithdrawal statisHidden(long start, long end) {
        QueryWrapper<BallLoggerWithdrawal> query = new QueryWrapper<>();
        query.select("sum(money) money");
        query.eq("status", 4);
        query.ge("updated_at", start);
        // An end of 0 leaves the range open above, so only updated_at >= start applies.
        if (end != 0) {
            query.le("updated_at", end);
        }
        // The returned entity never has a null money, so callers can read getMoney without a
        // check.
        BallLoggerWithdrawal one = getOne(query, false);
        if (one == null) {
            one = new BallLoggerWithdrawal();
        }
        if (one.getMoney() == null) {
            one.setMoney(0L);
        }
        return one;
    }

    @Override
    public void editStatus(String orderNos, Integer status) {
        List<String> list = new ArrayList<>();
        // defaultString turns a null list into "", which yields one blank item that is skipped.
        // For example, " A1, ,B2" gives [A1, B2].
        for (String item : Arrays.asList(StringUtils.defaultString(orderNos).split(","))) {
            if (!StringUtils.isBlank(item)) {
                list.add(item.trim());
            }
        }
        // With no order numbers or no status, no update runs at all.
        if (list.isEmpty() || status == null) {
            return;
        }
        UpdateWrapper<BallLoggerWithdrawal> update = new UpdateWrapper<>();
        update.set("status", status);
        update.set("updated_at", System.currentTimeMillis());
        update.in("order_no", list);
        update(update);
    }
}
