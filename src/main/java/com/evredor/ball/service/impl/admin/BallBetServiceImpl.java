/*
 * Queries and settles bets. It pages bets by filters, sums the stake on unopened bets, and finds
 * odds lines where a player bet both ways, which also drives the player's daShui flag. betOpen
 * settles a scored game's open bets on the caller's thread with OpenBetRepairThread and then pays
 * out each bet that was settled. betOpenRepairBack runs the same thread asynchronously to write
 * missing rebates. Every player update is a versioned edit through editAndClearCache, reloaded and
 * retried until it succeeds.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallCommissionStrategy;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallBetMapper;
import com.evredor.ball.mapper.BallCommissionStrategyMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.IMessageQueue2Service;
import com.evredor.ball.service.IMessageQueue3Service;
import com.evredor.ball.service.IMessageQueueService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallGameLossPerCentService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;
import com.evredor.ball.service.player.IPlayerBetService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.OpenBetRepairThread;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 注单 服务实现类
 * </p>
 */
@Service
public class BallBetServiceImpl extends ServiceImpl<BallBetMapper, BallBet> implements IBallBetService {

    /**
     * Used for player lookups and for the versioned player edits in checkRebateReset and payOut.
     */
    @Resource
    private IBasePlayerService basePlayerService;

    /**
     * Payout of a winning bet, stake included: the odds are a percentage of the stake, so a stake
     * of 10000 at odds "1.5" pays 10000 + 150 = 10150. The profit is truncated to the smallest
     * money unit; unreadable odds pay the stake back.
     */
    public static Long arithmeticBingo(Long betMoney, String odds) {
        double profit = BigDecimalUtil.div(BigDecimalUtil.mul(betMoney, TimeUtil.isDouble(odds)), BigDecimalUtil.PER_UNIT);
        return betMoney + (long) profit;
    }

    @Override
    public List<BallBet> searchNoCount(BallBet query, int pageSize) {
        QueryWrapper<BallBet> wrapper = new QueryWrapper<>();
        // Each condition is added only when its field is set, so an empty query matches every bet.
        wrapper.eq(query.getStatusSettlement() != null, "status_settlement", query.getStatusSettlement());
        wrapper.eq(query.getPlayerId() != null, "player_id", query.getPlayerId());
        wrapper.eq(query.getGameId() != null, "game_id", query.getGameId());
        // id greater than the given id gives keyset paging: passing the last id of one page
        // returns the next page.
        wrapper.gt(query.getId() != null, "id", query.getId());
        wrapper.ge(query.getStartTime() != null, "created_at", query.getStartTime());
        // settlementTime is used as an exclusive upper bound on created_at, not on any settlement
        // time.
        wrapper.lt(query.getSettlementTime() != null, "created_at", query.getSettlementTime());
        wrapper.orderByAsc("id");
        // The page is always the first, with no count query, so the id bound is what moves through
        // the data.
        return page(new Page<>(1, pageSize, false), wrapper).getRecords();
    }

    @Override
    public BallBet statisNotOpen() {
        QueryWrapper<BallBet> wrapper = new QueryWrapper<>();
        // IFNULL gives 0 instead of null when no bet is unopened; only betMoney is filled in the
        // result.
        wrapper.select("IFNULL(sum(bet_money), 0) bet_money");
        wrapper.eq("status_open", 0);
        return getOne(wrapper);
    }

    @Override
    public BaseResponse checkRebate(String playerName) {
        BallPlayer player = basePlayerService.findByUsername(playerName);
        if (player == null) {
            return BaseResponse.failedWithMsg("user not found");
        }
        // Only reports; the player's daShui flag is left unchanged.
        List<BallBet> hedged = hedged(player.getId());
        return BaseResponse.successWithData(report(player, hedged));
    }

    @Override
    public BaseResponse checkRebateReset(BallPlayer player) {
        List<BallBet> hedged = hedged(player.getId());
        // daShui is 1 when the player has at least one hedged line, otherwise 0.
        int daShui = hedged.isEmpty() ? 0 : 1;
        // Each pass reloads the player, stops if the stored flag already matches, and otherwise
        // tries a versioned edit; a version conflict sends it round again.
        while (true) {
            BallPlayer db = basePlayerService.findByIdNoCache(player.getId());
            if (db.getDaShui() != null && db.getDaShui() == daShui) {
                break;
            }
            BallPlayer edit = BallPlayer.builder().daShui(daShui).version(db.getVersion()).build();
            edit.setId(db.getId());
            if (basePlayerService.editAndClearCache(edit, db)) {
                break;
            }
        }
        // The report's username comes from the player passed in, not from the reloaded row.
        Map<String, Object> report = report(player, hedged);
        report.put("daShui", daShui);
        return BaseResponse.successWithData(report);
    }

    /**
     * The player's odds lines holding both a straight (betType 1) and a reverse bet, one row per
     * line with gameLossPerCentId and the stake on it in betMoney.
     */
    private List<BallBet> hedged(Long playerId) {
        QueryWrapper<BallBet> wrapper = new QueryWrapper<>();
        // Only these two columns are selected, so every other field of the returned bets is null.
        wrapper.select("game_loss_per_cent_id", "sum(bet_money) bet_money");
        wrapper.eq("player_id", playerId);
        wrapper.groupBy("game_loss_per_cent_id");
        // bet_type = 1 evaluates to 1 or 0, so the distinct count is 2 only when a line has both
        // kinds: types 1 and 2 on one line give {1, 0}, which is kept, while only type 1 bets give
        // {1}, which is dropped.
        wrapper.having("count(distinct bet_type = 1) > 1");
        return list(wrapper);
    }

    /**
     * username, the number of hedged lines and the stake on them.
     */
    private Map<String, Object> report(BallPlayer player, List<BallBet> hedged) {
        long money = 0;
        for (BallBet item : hedged) {
            // A null stake counts as 0.
            money += item.getBetMoney() == null ? 0 : item.getBetMoney();
        }
        // LinkedHashMap keeps the keys in the order username, lines, money.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("username", player.getUsername());
        report.put("lines", hedged.size());
        report.put("money", money);
        return report;
    }

    @Resource
    private IBallGameService gameService;
    @Resource
    private IBallGameLossPerCentService lossPerCentService;
    @Resource
    private BallCommissionStrategyMapper commissionStrategyMapper;
    @Resource
    private IBallSystemConfigService systemConfigService;
    @Resource
    private IPlayerBetService playerBetService;
    @Resource
    private IBallBalanceChangeService balanceChangeService;
    /**
     * Optional bean: when none exists, null is passed on to the settlement thread.
     */
    @Autowired(required = false)
    private IMessageQueueService messageQueueService;
    @Resource
    private IMessageQueue2Service messageQueue2Service;
    @Resource
    private IMessageQueue3Service messageQueue3Service;
    @Resource
    private IBallVipService vipService;
    @Resource
    private RedisUtil redisUtil;
    @Resource
    private IBallLoggerBackService loggerBackService;
    @Resource
    private IBallBetStatisService betStatisService;
    @Resource
    private IBallPlayerReportService playerReportService;
    @Resource
    private IBallPlayerGroupReportService playerGroupReportService;
    @Resource
    private IBallTeamIncentiveService teamIncentiveService;

    /**
     * Re-runs the settlement of a scored game's settled bets that have no rebate record yet, to
     * write their missing rebates (OpenBetRepairThread, on the thread pool). Balances are not
     * paid again.
     */
    @Override
    public void betOpenRepairBack(Long gameId) {
        BallGame game = gameService.getById(gameId);
        // Any missing half-time or full-time score means the game is not scored, and nothing is
        // done.
        if (game == null || game.getHomeHalf() == null || game.getGuestHalf() == null
                || game.getHomeFull() == null || game.getGuestFull() == null) {
            return;
        }
        QueryWrapper<BallBet> betQuery = new QueryWrapper<>();
        betQuery.eq("game_id", gameId);
        betQuery.eq("status_settlement", 1);
        // A bet with any rebate record sharing its order number is skipped, so rerunning the
        // repair does not write rebates twice.
        betQuery.notExists("select 1 from ball_logger_back b where b.order_no = ball_bet.order_no");
        betQuery.orderByAsc("id");
        List<BallBet> bets = list(betQuery);
        if (bets.isEmpty()) {
            return;
        }
        // Odds rows keyed by id, so the thread can find the line each bet was placed on.
        Map<Long, BallGameLossPerCent> lossPerCentMap = new HashMap<>();
        for (BallGameLossPerCent item : lossPerCentService.list(new QueryWrapper<BallGameLossPerCent>().eq("game_id", gameId))) {
            lossPerCentMap.put(item.getId(), item);
        }
        // Runs on the pool with isHand true and returns before the work is done; the commission
        // strategies and system config are read now and passed in.
        ThreadPoolUtil.exec(new OpenBetRepairThread(lossPerCentMap, bets, playerBetService, game, basePlayerService,
                balanceChangeService, messageQueueService, vipService, redisUtil, true, systemConfigService.getSystemConfig(),
                commissionStrategies(1), commissionStrategies(2), loggerBackService, messageQueue2Service, betStatisService,
                messageQueue3Service, playerReportService, playerGroupReportService, teamIncentiveService));
    }

    /**
     * First settlement of a scored game. OpenBetRepairThread, run here on the caller's thread,
     * judges each unsettled bet, saves it as settled and queues its rebates; it leaves balances
     * alone, so each bet it settled is then paid out (payOut). Bets whose odds row is missing
     * stay unsettled.
     */
    @Override
    public void betOpen(BallGame game, boolean isHand) {
        // The caller's game holds only the id and the scores; the thread also needs startTime.
        BallGame scored = gameService.getById(game.getId());
        if (scored == null || scored.getHomeHalf() == null || scored.getGuestHalf() == null
                || scored.getHomeFull() == null || scored.getGuestFull() == null) {
            return;
        }
        // Only unsettled bets are taken, so a second call for the same game finds just those still
        // open.
        List<BallBet> bets = list(new QueryWrapper<BallBet>().eq("game_id", scored.getId()).eq("status_settlement", 0).orderByAsc("id"));
        if (bets.isEmpty()) {
            return;
        }
        Map<Long, BallGameLossPerCent> lossPerCentMap = new HashMap<>();
        for (BallGameLossPerCent item : lossPerCentService.list(new QueryWrapper<BallGameLossPerCent>().eq("game_id", scored.getId()))) {
            lossPerCentMap.put(item.getId(), item);
        }
        // run() is called directly rather than started, so every bet is judged and saved before
        // any payout begins.
        new OpenBetRepairThread(lossPerCentMap, bets, playerBetService, scored, basePlayerService,
                balanceChangeService, messageQueueService, vipService, redisUtil, isHand, systemConfigService.getSystemConfig(),
                commissionStrategies(1), commissionStrategies(2), loggerBackService, messageQueue2Service, betStatisService,
                messageQueue3Service, playerReportService, playerGroupReportService, teamIncentiveService).run();
        // Ids are reloaded in chunks of 1000: 2500 bets become reads of 1000, 1000 and 500.
        for (int from = 0; from < bets.size(); from += 1000) {
            List<Long> ids = new ArrayList<>();
            for (BallBet bet : bets.subList(from, Math.min(from + 1000, bets.size()))) {
                ids.add(bet.getId());
            }
            // The bets are read back from the database so that each payout sees the status the
            // thread stored.
            for (BallBet settled : listByIds(ids)) {
                // Comparing through Integer.valueOf(1) also handles a null status; only bets now
                // marked settled are paid.
                if (Integer.valueOf(1).equals(settled.getStatusSettlement())) {
                    payOut(settled, isHand);
                }
            }
        }
    }

    /**
     * Pays a settled bet as the settlement thread works it out: the stake leaves frozenBet
     * (never below 0), winningAmount (stake included) goes to the balance, and the stake counts
     * towards the bet totals. A payment gets a balance change: type 4 for a win, 13 for the stake
     * refunded on a lost 保本 bet. Retried on a version conflict.
     */
    private void payOut(BallBet bet, boolean isHand) {
        // Null amounts count as 0.
        long winning = bet.getWinningAmount() == null ? 0L : bet.getWinningAmount();
        long betMoney = bet.getBetMoney() == null ? 0L : bet.getBetMoney();
        BallPlayer player = basePlayerService.findByIdNoCache(bet.getPlayerId());
        // A missing player is not paid; otherwise the loop ends only once an edit succeeds.
        while (player != null) {
            // If frozenBet is 500 and the stake is 800, the result is -300 and 0 is stored.
            long frozenBet = (player.getFrozenBet() == null ? 0L : player.getFrozenBet()) - betMoney;
            long balance = player.getBalance() == null ? 0L : player.getBalance();
            // accumulativeBet and accumulateCbet both grow by the stake, whether the bet won or
            // lost.
            BallPlayer edit = BallPlayer.builder()
                    .balance(balance + winning)
                    .cumulativeWinning((player.getCumulativeWinning() == null ? 0L : player.getCumulativeWinning()) + winning)
                    .accumulativeBet((player.getAccumulativeBet() == null ? 0L : player.getAccumulativeBet()) + betMoney)
                    .accumulateCbet((player.getAccumulateCbet() == null ? 0L : player.getAccumulateCbet()) + betMoney)
                    .frozenBet(frozenBet < 0 ? 0L : frozenBet)
                    .version(player.getVersion()).build();
            edit.setId(player.getId());
            // On a version conflict the player is reloaded below and every new value is worked out
            // again from the fresh row.
            if (basePlayerService.editAndClearCache(edit, player)) {
                // A bet that pays nothing still updates the totals and frozenBet but writes no
                // balance change.
                if (winning > 0) {
                    // statusOpen 1 marks a win; a payment on any other status is the stake
                    // refunded on a lost 保本 bet.
                    boolean win = Integer.valueOf(1).equals(bet.getStatusOpen());
                    // A win shows the winning amount scaled to player units; a refund shows the
                    // stake integer-divided by PLAYER_MONEY_UNIT.
                    String remark = (isHand ? "手动" : "自动") + "订单结算" + "-" + "用户:" + player.getUsername() + "-" + "订单号:" + bet.getOrderNo() + "-"
                            + (win ? "中奖盈利:" + BigDecimalUtil.div(winning, BigDecimalUtil.PLAYER_MONEY_UNIT, BigDecimalUtil.PLAYER_MONEY_UNIT_SCALE)
                            : "未中奖保本退回金额:" + (betMoney / BigDecimalUtil.PLAYER_MONEY_UNIT));
                    // initMoney is the balance before the payment and dnedMoney the balance after
                    // it.
                    balanceChangeService.insert(BallBalanceChange.builder()
                            .playerId(player.getId())
                            .accountType(player.getAccountType())
                            .userId(player.getUserId())
                            .parentId(player.getSuperiorId())
                            .username(player.getUsername())
                            .superTree(player.getSuperTree())
                            .initMoney(balance)
                            .changeMoney(winning)
                            .dnedMoney(edit.getBalance())
                            .createdAt(System.currentTimeMillis())
                            .balanceChangeType(win ? 4 : 13)
                            .orderNo(bet.getOrderNo())
                            .remark(remark)
                            .build());
                }
                return;
            }
            player = basePlayerService.findByIdNoCache(player.getId());
        }
    }

    private List<BallCommissionStrategy> commissionStrategies(int type) {
        // Strategies of the given type are listed in id order.
        return commissionStrategyMapper.selectList(new QueryWrapper<BallCommissionStrategy>().eq("type", type).orderByAsc("id"));
    }
}
