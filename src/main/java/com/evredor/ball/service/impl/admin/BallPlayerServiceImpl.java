/*
 * Admin-side player service over MyBatis-Plus. It handles paged search, subtree queries on
 * super_tree prefixes, a watch flag, token export and the VIP daily reward. Whole-table walks go
 * in id-keyed pages of BATCH rows. Balance writes go through basePlayerService.editAndClearCache
 * with rereads, while editOnly writes by id alone and drops the version. queryByTime and
 * rechargeDiscount are static helpers that other services call with their own arguments.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdminConfig;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallVip;
import com.evredor.ball.bean.dto.model.RechargeRebateDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.contant.ColumnsContant;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallPlayerMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerServiceImpl extends ServiceImpl<BallPlayerMapper, BallPlayer> implements IBallPlayerService {

    /**
     * Named logger "TASK_LOG"; only a VIP reward that fails all attempts writes to it.
     */
    private static final Logger taskLog = LoggerFactory.getLogger("TASK_LOG");

    /**
     * Rows per page when a task walks the whole player table.
     */
    private static final int BATCH = 500;

    /**
     * Balance change type of the VIP daily reward (返利, as the other activity payouts).
     */
    private static final int VIP_REWARD_CHANGE_TYPE = 5;

    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    AuthPlayerService authPlayerService;
    @Resource
    IBallVipService vipService;
    @Resource
    IBallBalanceChangeService balanceChangeService;
    @Resource
    RedisUtil redisUtil;

    /**
     * Adds a time filter to a report query. Codes 1 today, 2 yesterday, 3, 4 and 5 the last 7, 10
     * and 30 days up to the end of today, 7 the days begin to end ("yyyy-MM-dd", both inclusive,
     * either may be blank); other codes add nothing. The filtered column is the given one, except
     * that statisTime 0 in the system config makes every report filter on created_at.
     */
    public static void queryByTime(QueryWrapper queryWrapper, Integer time, String begin, String end,
                                   String column, BallSystemConfig systemConfig) {
        // A null code adds no filter.
        if (time == null) {
            return;
        }
        // For example, statisTime 0 turns a request on updated_at into created_at; any other value
        // or a null config keeps the given column.
        String statisTime = systemConfig != null && systemConfig.getStatisTime() != null
                && systemConfig.getStatisTime() == 0 ? ColumnsContant.CREATED_AT : column;
        // The day bounds are computed once and shared by cases 1 and 3 to 5.
        long dayBegin = TimeUtil.getDayBegin().getTime();
        long dayEnd = TimeUtil.getDayEnd().getTime();
        switch (time) {
            case 1:
                queryWrapper.ge(statisTime, dayBegin);
                queryWrapper.le(statisTime, dayEnd);
                break;
            case 2:
                queryWrapper.ge(statisTime, TimeUtil.getBeginDayOfYesterday().getTime());
                queryWrapper.le(statisTime, TimeUtil.getEndDayOfYesterday().getTime());
                break;
            case 3:
                // The lower bound is 7 × 86,400,000 ms before today's start, so the range spans
                // today plus the seven days before it.
                queryWrapper.ge(statisTime, dayBegin - 7 * 86400000L);
                queryWrapper.le(statisTime, dayEnd);
                break;
            case 4:
                queryWrapper.ge(statisTime, dayBegin - 10 * 86400000L);
                queryWrapper.le(statisTime, dayEnd);
                break;
            case 5:
                queryWrapper.ge(statisTime, dayBegin - 30 * 86400000L);
                queryWrapper.le(statisTime, dayEnd);
                break;
            case 7:
                try {
                    if (!StringUtils.isBlank(begin)) {
                        // Days are parsed as midnight by "yyyy-MM-dd".
                        queryWrapper.ge(statisTime, TimeUtil.stringToTimeStamp(begin, "yyyy-MM-dd"));
                    }
                    if (!StringUtils.isBlank(end)) {
                        // The upper bound is the start of the day after end, taken exclusively, so
                        // the whole end day counts.
                        queryWrapper.lt(statisTime, TimeUtil.stringToTimeStamp(end, "yyyy-MM-dd") + 86400000L);
                    }
                } catch (ParseException ignored) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the deposit policy's discount on a deposit of money (smallest unit): money times rate
     * over PER_UNIT, plus fixed whole units, truncated.
     */
    public static void rechargeDiscount(Long money, RechargeRebateDto rebate) {
        // toDecimal turns null, blank or non-numeric rate and fixed values into zero, so a missing
        // part adds nothing.
        BigDecimal rate = toDecimal(rebate.getRate());
        BigDecimal fixed = toDecimal(rebate.getFixed());
        // discount = money × rate / PER_UNIT + fixed × PLAYER_MONEY_UNIT. longValue then drops any
        // fraction toward zero.
        BigDecimal discount = BigDecimal.valueOf(money == null ? 0L : money).multiply(rate)
                .divide(BigDecimal.valueOf(BigDecimalUtil.PER_UNIT))
                .add(fixed.multiply(BigDecimal.valueOf(BigDecimalUtil.PLAYER_MONEY_UNIT)));
        rebate.setDiscount(discount.longValue());
    }

    private static BigDecimal toDecimal(Object value) {
        // Going through toString accepts both string and numeric rule values.
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public SearchResponse<BallPlayer> search(BallPlayer query, int pageNo, int pageSize, boolean noCount) {
        SearchResponse<BallPlayer> response = new SearchResponse<>();
        Page<BallPlayer> page = new Page<>(pageNo, pageSize);
        // With noCount true, the count query is skipped and the response's total and page count
        // come from the Page without counting.
        page.setSearchCount(!noCount);
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        // A blank username or a null account type adds no filter; query itself must not be null.
        if (!StringUtils.isBlank(query.getUsername())) {
            queryWrapper.eq("username", query.getUsername());
        }
        if (query.getAccountType() != null) {
            queryWrapper.eq("account_type", query.getAccountType());
        }
        queryWrapper.orderByAsc("id");
        IPage<BallPlayer> pages = this.page(page, queryWrapper);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public boolean editOnly(BallPlayer edit) {
        // The caller's object is changed. Without a version the update is written by id alone, so
        // it can overwrite a concurrent versioned write.
        edit.setVersion(null);
        return updateById(edit);
    }

    @Override
    public List<BallPlayer> findProxys() {
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("vip_rank", 1);
        return list(queryWrapper);
    }

    @Override
    public List<BallPlayer> threePlayer(BallPlayer player) {
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        // Matches the player's own row or any row in its three-level subtree. The inner lambda
        // groups the two subtree conditions with AND.
        queryWrapper.and(w -> w.eq("id", player.getId())
                .or(s -> threeLevels(s, player)));
        return list(queryWrapper);
    }

    @Override
    public long countThreePlayer(BallPlayer player) {
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        threeLevels(queryWrapper, player);
        return count(queryWrapper);
    }

    private static void threeLevels(QueryWrapper<BallPlayer> queryWrapper, BallPlayer player) {
        // The prefix is the player's own tree plus its id and an underscore. Escaping the
        // underscore keeps LIKE from treating it as a wildcard, so only descendants match, not ids
        // sharing leading digits.
        queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        // Only rows whose vip_rank is below the player's vip_rank plus PLAYER_QUERY_STEP are kept.
        queryWrapper.lt("vip_rank", player.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
    }

    @Override
    public List<BallPlayer> findPlayerByWatch(BallAdminConfig adminConfig) {
        // A missing proxy player gives an empty list and flags nobody.
        BallPlayer proxy = basePlayerService.findById(adminConfig.getPlayerId());
        if (proxy == null) {
            return new ArrayList<>();
        }
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        queryWrapper.likeRight("super_tree", proxy.getSuperTree() + proxy.getId() + "\\_");
        // Only rows whose watched flag is null or 0 are picked.
        queryWrapper.and(w -> w.isNull("watched").or().eq("watched", 0));
        if (adminConfig.getGroupSize() != null) {
            queryWrapper.ge("group_size", adminConfig.getGroupSize());
        }
        if (adminConfig.getSubSize() != null) {
            queryWrapper.ge("directly_subordinate_num", adminConfig.getSubSize());
        }
        List<BallPlayer> list = list(queryWrapper);
        // Selected rows are flagged watched = 1 so a later call does not return them again.
        if (!list.isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (BallPlayer item : list) {
                ids.add(item.getId());
            }
            UpdateWrapper<BallPlayer> updateWrapper = new UpdateWrapper<>();
            updateWrapper.in("id", ids);
            updateWrapper.set("watched", 1);
            update(updateWrapper);
        }
        return list;
    }

    @Override
    public void setEditPay(BallPlayer player, int type) {
        BallPlayer edit = BallPlayer.builder()
                .editPay(CommonContant.getEditPayString(type))
                .editPayTime(System.currentTimeMillis())
                .build();
        edit.setId(player.getId());
        editOnly(edit);
        // Removes the cached player so the next read sees the new editPay.
        redisUtil.del(BasePlayerService.playerKey(player.getId()));
    }

    @Override
    public BaseResponse createAllUserToken() {
        Map<String, String> tokens = new LinkedHashMap<>();
        long lastId = 0;
        while (true) {
            List<BallPlayer> players = nextBatch(lastId);
            if (players.isEmpty()) {
                break;
            }
            for (BallPlayer item : players) {
                // lastId advances before the status check, so status 2 rows are skipped without
                // stalling the walk.
                lastId = item.getId();
                if (item.getStatus() != null && item.getStatus() == 2) {
                    continue;
                }
                // A LinkedHashMap keeps id order; a repeated username keeps the token of the later
                // row.
                tokens.put(item.getUsername(), authPlayerService.buildToken(item));
            }
        }
        return BaseResponse.successWithData(tokens);
    }

    /**
     * The next BATCH players after lastId, by id.
     */
    private List<BallPlayer> nextBatch(long lastId) {
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        queryWrapper.gt("id", lastId);
        queryWrapper.orderByAsc("id");
        queryWrapper.last("limit " + BATCH);
        return list(queryWrapper);
    }

    @Override
    public List<BallPlayer> getAllSubUsers(String username) {
        BallPlayer player = basePlayerService.findByUsername(username);
        if (player == null) {
            return new ArrayList<>();
        }
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        // Results are ordered by vip_rank, then by id.
        queryWrapper.orderByAsc("vip_rank", "id");
        return list(queryWrapper);
    }

    /**
     * A Redis key per player and day makes a second run on the same day pay nobody twice.
     */
    @Override
    public void dayReward() {
        // The day string goes into the reward key, so each player can claim once per day.
        String ymd = TimeUtil.longToStringYmd(System.currentTimeMillis());
        for (BallVip vip : vipService.list()) {
            // Levels of 0 or below, and missing or non-positive rewards, pay nothing.
            if (vip.getLevel() == null || vip.getLevel() <= 0 || vip.getDayReward() == null || vip.getDayReward() <= 0) {
                continue;
            }
            // dayReward is in whole units: a reward of 5 pays 5 × PLAYER_MONEY_UNIT.
            long reward = vip.getDayReward() * BigDecimalUtil.PLAYER_MONEY_UNIT;
            long lastId = 0;
            while (true) {
                QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
                queryWrapper.gt("id", lastId);
                queryWrapper.eq("account_type", 2);
                queryWrapper.eq("vip_level", vip.getLevel());
                queryWrapper.orderByAsc("id");
                queryWrapper.last("limit " + BATCH);
                List<BallPlayer> players = list(queryWrapper);
                if (players.isEmpty()) {
                    break;
                }
                for (BallPlayer item : players) {
                    lastId = item.getId();
                    if (item.getStatus() != null && item.getStatus() == 2) {
                        continue;
                    }
                    String key = "player_vip_day_reward:" + item.getId() + ":" + ymd;
                    // incr returns 1 only for the first claim of the day. The key is claimed
                    // before paying, so if payment fails after its attempts, a rerun that day does
                    // not try that player again.
                    if (redisUtil.incr(key, 1L) > 1) {
                        continue;
                    }
                    // The two-day TTL outlasts the day the key belongs to.
                    redisUtil.expire(key, 2 * 86400L);
                    payReward(item.getId(), reward, vip.getLevel());
                }
            }
        }
    }

    private void payReward(Long playerId, long reward, Integer level) {
        // Up to 10 attempts, each with a fresh uncached read, so a concurrent change to the player
        // only costs a retry.
        for (int i = 0; i < 10; i++) {
            BallPlayer player = basePlayerService.findByIdNoCache(playerId);
            long balance = player.getBalance() == null ? 0L : player.getBalance();
            long activity = player.getCumulativeActivity() == null ? 0L : player.getCumulativeActivity();
            BallPlayer edit = BallPlayer.builder()
                    .balance(balance + reward)
                    .cumulativeActivity(activity + reward)
                    .version(player.getVersion())
                    .build();
            edit.setId(playerId);
            if (basePlayerService.editAndClearCache(edit, player)) {
                // The balance change is written only after the player write succeeds, using the
                // before and after balances of that same attempt.
                balanceChangeService.insert(BallBalanceChange.builder()
                        .playerId(player.getId())
                        .accountType(player.getAccountType())
                        .userId(player.getUserId())
                        .parentId(player.getSuperiorId())
                        .username(player.getUsername())
                        .superTree(player.getSuperTree())
                        .initMoney(balance)
                        .changeMoney(reward)
                        .dnedMoney(balance + reward)
                        .balanceChangeType(VIP_REWARD_CHANGE_TYPE)
                        .orderNo("--")
                        .remark("VIP" + level + "每日奖励")
                        .createdAt(System.currentTimeMillis())
                        .build());
                return;
            }
        }
        taskLog.info("VIP每日奖励失败:{}", playerId);
    }

    @Override
    public BallPlayer statisTotal() {
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        // The alias puts the sum into balance. Only account type 2 is summed.
        queryWrapper.select("sum(balance) as balance");
        queryWrapper.eq("account_type", 2);
        List<BallPlayer> list = list(queryWrapper);
        BallPlayer total = list.isEmpty() ? null : list.get(0);
        // An empty list, or a row that maps to null, yields a balance of 0.
        if (total == null) {
            total = BallPlayer.builder().balance(0L).build();
        }
        return total;
    }
}
