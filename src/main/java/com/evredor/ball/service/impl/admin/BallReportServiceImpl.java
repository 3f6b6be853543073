/*
 * Builds two daily summaries of today's real-account activity and posts them as text to the second
 * Telegram bot configured in BallApiConfig. tgReport sends the general figures and tgReportu the
 * USDT ones. Each reads the start of today once. It runs aggregate queries whose base filters come
 * from rechargeQuery and withdrawalQuery, then reads the single result rows through num. It
 * formats amounts through money and hands the text to send. Both reports share the same header and
 * delivery path, so a change to either helper affects both messages.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallReportService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Reports count the real accounts (account type 2) from the start of today: deposits credited
 * (status 3, by credit time) and withdrawals paid (status 4, by update time).
 */
@Service
public class BallReportServiceImpl implements IBallReportService {

    /**
     * Minute precision for the time range printed in the header of both reports.
     */
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

    @Resource
    private IBallPlayerService playerService;
    @Resource
    private IBallLoggerRechargeService loggerRechargeService;
    @Resource
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Resource
    private IBallApiConfigService apiConfigService;
    @Resource
    private IApiService apiService;
    @Resource
    private SomeConfig someConfig;

    @Override
    public void tgReport() {
        // The window runs from midnight, as TimeUtil computes it, up to the moment the report is
        // built, so a run mid-day reports a partial day.
        long begin = TimeUtil.getDayBegin().getTime();
        long now = System.currentTimeMillis();

        QueryWrapper<BallPlayer> players = new QueryWrapper<>();
        // New members are counted by registration time, unlike the ledgers, which are filtered on
        // updated_at.
        players.eq("account_type", 2);
        players.ge("created_at", begin);
        long newPlayers = playerService.count(players);

        QueryWrapper<BallLoggerRecharge> re = rechargeQuery(begin);
        // The aliases cnt, players and money are the keys num reads back from the result map, so
        // renaming one here means renaming it there too.
        re.select("count(1) as cnt", "count(distinct player_id) as players", "ifnull(sum(money_sys),0) as money");
        // An aggregate without GROUP BY returns one row, so getMap yields that row even when no
        // deposit matched; ifnull keeps the sum at 0 rather than null.
        Map<String, Object> reMap = loggerRechargeService.getMap(re);

        QueryWrapper<BallLoggerWithdrawal> wi = withdrawalQuery(begin);
        wi.select("count(1) as cnt", "count(distinct player_id) as players", "ifnull(sum(money),0) as money");
        Map<String, Object> wiMap = loggerWithdrawalService.getMap(wi);

        // Both sums are in the smallest money unit; money() converts them only for display, so the
        // difference below is exact.
        long reMoney = num(reMap, "money");
        long wiMoney = num(wiMap, "money");
        StringBuilder sb = header("日报", begin, now);
        sb.append("新增会员: ").append(newPlayers).append('\n');
        sb.append("充值: 人数 ").append(num(reMap, "players")).append(" 笔数 ").append(num(reMap, "cnt"))
                .append(" 金额 ").append(money(reMoney)).append('\n');
        sb.append("提现: 人数 ").append(num(wiMap, "players")).append(" 笔数 ").append(num(wiMap, "cnt"))
                .append(" 金额 ").append(money(wiMoney)).append('\n');
        // The recharge-withdrawal difference is negative when payouts exceed deposits today.
        sb.append("充提差: ").append(money(reMoney - wiMoney));
        send(sb.toString());
    }

    @Override
    public void tgReportu() {
        long begin = TimeUtil.getDayBegin().getTime();
        long now = System.currentTimeMillis();

        // recharge type 1 is a USDT channel; moneyReal is what the player paid in USDT
        QueryWrapper<BallLoggerRecharge> re = rechargeQuery(begin);
        // Restricts the shared recharge filters to the type 1 channel; the other report counts
        // every type.
        re.eq("type", 1);
        re.select("count(1) as cnt", "count(distinct player_id) as players",
                "ifnull(sum(money_real),0) as paid", "ifnull(sum(money_sys),0) as sys");
        Map<String, Object> reMap = loggerRechargeService.getMap(re);

        // usdtMoney is the amount the payout channel paid
        QueryWrapper<BallLoggerWithdrawal> wi = withdrawalQuery(begin);
        // Only withdrawals that carry a positive payout amount count here, so bank or other
        // payouts with usdt_money 0 or null are left out.
        wi.gt("usdt_money", 0);
        wi.select("count(1) as cnt", "count(distinct player_id) as players", "ifnull(sum(usdt_money),0) as payout",
                "ifnull(sum(money),0) as money");
        Map<String, Object> wiMap = loggerWithdrawalService.getMap(wi);

        StringBuilder sb = header("USDT日报", begin, now);
        sb.append("USDT充值: 人数 ").append(num(reMap, "players")).append(" 笔数 ").append(num(reMap, "cnt"))
                .append(" USDT ").append(money(num(reMap, "paid")))
                .append(" 系统金额 ").append(money(num(reMap, "sys"))).append('\n');
        sb.append("代付提现: 人数 ").append(num(wiMap, "players")).append(" 笔数 ").append(num(wiMap, "cnt"))
                .append(" 代付金额 ").append(money(num(wiMap, "payout")))
                .append(" 系统金额 ").append(money(num(wiMap, "money")));
        send(sb.toString());
    }

    /**
     * Shared filters for credited deposits: real accounts, status 3, touched since begin.
     */
    private QueryWrapper<BallLoggerRecharge> rechargeQuery(long begin) {
        QueryWrapper<BallLoggerRecharge> query = new QueryWrapper<>();
        query.eq("account_type", 2);
        query.eq("status", 3);
        query.ge("updated_at", begin);
        return query;
    }

    /**
     * Shared filters for paid withdrawals: real accounts, status 4, touched since begin.
     */
    private QueryWrapper<BallLoggerWithdrawal> withdrawalQuery(long begin) {
        QueryWrapper<BallLoggerWithdrawal> query = new QueryWrapper<>();
        query.eq("account_type", 2);
        query.eq("status", 4);
        query.ge("updated_at", begin);
        return query;
    }

    private StringBuilder header(String title, long begin, long now) {
        StringBuilder sb = new StringBuilder();
        // A null server name drops the prefix and its trailing space, so the line starts with the
        // title.
        sb.append(someConfig.getServerName() == null ? "" : someConfig.getServerName() + " ").append(title).append(' ')
                .append(TimeUtil.longToStringYmd(begin, TIME_PATTERN)).append(" - ")
                .append(TimeUtil.longToStringYmd(now, TIME_PATTERN)).append('\n');
        return sb;
    }

    private void send(String message) {
        // The API config is read on every send, so a changed bot token or chat applies to the next
        // report without a restart.
        BallApiConfig apiConfig = apiConfigService.getApiConfig();
        apiService.tgNotice(message, apiConfig.getTg2Token(), apiConfig.getTg2Chat());
    }

    /**
     * A column of an aggregate row; an empty result counts as 0.
     */
    private static long num(Map<String, Object> row, String column) {
        if (row == null) {
            return 0L;
        }
        Object value = row.get(column);
        // SQL sums and counts may come back as BigDecimal or Long; any Number is narrowed with
        // longValue, which drops fractions, and a missing or non-numeric value reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static String money(long value) {
        // Divides smallest units by PLAYER_MONEY_UNIT and formats the quotient through
        // BigDecimalUtil.format2.
        return BigDecimalUtil.format2(BigDecimalUtil.div(value, BigDecimalUtil.PLAYER_MONEY_UNIT));
    }
}
