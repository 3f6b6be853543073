/*
 * Settles one finished game's batch of bets and gathers rebate records for them, running as a
 * Runnable. run() first turns element 0 of each commission strategy list into rules sorted by
 * level. Then, for each bet, it decides the result from the bet's odds row and the game's
 * half-time or full-time score, writes the settlement through betService.edit, and builds
 * balance-change and rebate records in memory. logBetBack and backTo compute stake-based rebates
 * up the superior chain. logBetBingo and bingoTo compute profit-based rebates, and bingoTo may
 * credit a player at once through a versioned update. Rebate records go to messageQueue2Service as
 * type 18 messages, in batches whenever more than 2000 have built up, with the remainder sent at
 * the end.
 */
package com.evredor.ball.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallCommissionStrategy;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.bean.dao.BallLoggerBack;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dao.BallVip;
import com.evredor.ball.bean.dto.CommissionRules;
import com.evredor.ball.bean.dto.queue.MessageQueueDTO;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.IMessageQueue2Service;
import com.evredor.ball.service.IMessageQueue3Service;
import com.evredor.ball.service.IMessageQueueService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.impl.admin.BallBetServiceImpl;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;
import com.evredor.ball.service.player.IPlayerBetService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 刷注单为赛果，补返利
 *
 */
public class OpenBetRepairThread implements Runnable {
    /**
     * Shared "API_LOG" logger; it records bets skipped for a missing odds row and the final timing
     * line.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    private IPlayerBetService betService;
    private BallGame game;
    private IBasePlayerService playerService;
    private IBallBalanceChangeService ballBalanceChangeService;
    private IMessageQueueService messageQueueService;
    private IMessageQueue2Service messageQueue2Service;
    private IMessageQueue3Service messageQueue3Service;

    private IBallVipService vipService;
    private RedisUtil redisUtil;
    /**
     * Only selects the remark prefix, "手动" when true and "自动" otherwise, in the balance-change
     * remark.
     */
    private Boolean ishand;

    /**
     * Odds rows keyed by id; each bet is looked up by its gameLossPerCentId, and a bet with no
     * entry is skipped with a warning.
     */
    private Map<Long, BallGameLossPerCent> lossPerCentMap;
    private List<BallBet> betsList;
    /**
     * Only element 0 of this list and of the bingo list below is ever read; its rules JSON drives
     * the rebates, and the entry itself is handed to the rebate helpers.
     */
    private List<BallCommissionStrategy> commissionStrategies;
    private List<BallCommissionStrategy> commissionStrategiesBingo;

    /**
     * backType picks which timestamp dates the daily activity key, and switchRebate decides
     * whether bingoTo pays rebates immediately or leaves them pending.
     */
    private BallSystemConfig systemConfig;
    private IBallLoggerBackService loggerBackService;
    private IBallBetStatisService ballBetStatisService;
    private IBallPlayerReportService ballPlayerReportService;
    private IBallPlayerGroupReportService ballPlayerGroupReportService;
    private IBallTeamIncentiveService teamIncentiveService;

    /**
     * Stores each collaborator and input as given, without checks, so the caller must supply every
     * one of them non-null before run() is called.
     */
    public OpenBetRepairThread(Map<Long, BallGameLossPerCent> lossPerCentMap, List<BallBet> betsList, IPlayerBetService betService,
                               BallGame game, IBasePlayerService playerService, IBallBalanceChangeService ballBalanceChangeService,
                               IMessageQueueService messageQueueService, IBallVipService vipService, RedisUtil redisUtil,
                               boolean ishand, BallSystemConfig systemConfig, List<BallCommissionStrategy> commissionStrategies,
                               List<BallCommissionStrategy> commissionStrategiesBingo, IBallLoggerBackService loggerBackService,
                               IMessageQueue2Service messageQueue2Service, IBallBetStatisService ballBetStatisService,
                               IMessageQueue3Service messageQueue3Service, IBallPlayerReportService ballPlayerReportService,
                               IBallPlayerGroupReportService ballPlayerGroupReportService, IBallTeamIncentiveService teamIncentiveService) {
        this.lossPerCentMap = lossPerCentMap;
        this.betsList = betsList;
        this.betService = betService;
        this.game = game;
        this.playerService = playerService;
        this.ballBalanceChangeService = ballBalanceChangeService;
        this.messageQueueService = messageQueueService;
        this.messageQueue2Service = messageQueue2Service;
        this.vipService = vipService;
        this.redisUtil = redisUtil;
        this.ishand = ishand;
        this.systemConfig = systemConfig;
        this.commissionStrategies = commissionStrategies;
        this.commissionStrategiesBingo = commissionStrategiesBingo;
        this.loggerBackService = loggerBackService;
        this.ballBetStatisService = ballBetStatisService;
        this.messageQueue3Service = messageQueue3Service;
        this.ballPlayerReportService = ballPlayerReportService;
        this.ballPlayerGroupReportService = ballPlayerGroupReportService;
        this.teamIncentiveService = teamIncentiveService;
    }

    @Override
    public void run() {
        // Start time used for the elapsed-seconds figure in the closing log line.
        long curr = System.currentTimeMillis();
        List<BallBalanceChange> multBalanceChanges = new ArrayList<>();
        List<BallLoggerBack> betBack = new ArrayList<>();
        List<Long> betPlayerIds = new ArrayList<>();
        List<String> betOrderNos = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        List<String> orderNos = new ArrayList<>();

        List<BallBet> updates = new ArrayList<>();
        Map<Long, List<Long>> idsMaps = new HashMap<>();

        List<BallTeamIncentive> teamIncentivesList = new ArrayList<>();//团队激励活跃数据
        // Counts bets that reached the record-building step; bets skipped or failing earlier are
        // not counted.
        int settleCount = 0;
        //返点规则，按level升序，0为本人，之后逐级为上级
        List<CommissionRules> commissionRules = null;

        // If the list is empty, its first entry is null, or parsing throws, commissionRules stays
        // null and no stake-based rebate is recorded for any bet in this batch.
        if (commissionStrategies != null && !commissionStrategies.isEmpty() && commissionStrategies.get(0) != null) {
            BallCommissionStrategy ballCommissionStrategy = commissionStrategies.get(0);
            try {
                commissionRules = JsonUtil.fromJsonToList(ballCommissionStrategy.getRules(), CommissionRules.class);
                Collections.sort(commissionRules, new Comparator<CommissionRules>() {
                    @Override
                    public int compare(CommissionRules o1, CommissionRules o2) {
                        // Integer subtraction orders the rules by ascending level, so level 0 (the
                        // bettor) comes first and the superior levels follow in order.
                        return o1.getLevel() - o2.getLevel();
                    }
                });
			} catch (IOException e) {
				// A parse failure is only printed; run continues without stake-based rebates.
				e.printStackTrace();
			}
        }

        List<CommissionRules> commissionRulesBingo = null;

        // Same parsing for profit-based rebates; when this stays null, no profit rebate is
        // recorded for any winning bet.
        if (commissionStrategiesBingo != null && !commissionStrategiesBingo.isEmpty() && commissionStrategiesBingo.get(0) != null) {
            BallCommissionStrategy ballCommissionStrategy = commissionStrategiesBingo.get(0);
            try {
                commissionRulesBingo = JsonUtil.fromJsonToList(ballCommissionStrategy.getRules(), CommissionRules.class);
                Collections.sort(commissionRulesBingo, new Comparator<CommissionRules>() {
                    @Override
                    public int compare(CommissionRules o1, CommissionRules o2) {
                        return o1.getLevel() - o2.getLevel();
                    }
                });
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        // Loaded once per run; its aimDays and aimMoney thresholds are applied to every bet's
        // activity check below.
        BallTeamIncentive teamIncentive = teamIncentiveService.findOne();

        //循环注单结算预处理
        for (BallBet bet : betsList) {
            try {
                // Missing odds rows skip the bet before anything is written, so it stays
                // unsettled.
                BallGameLossPerCent lossPerCent = lossPerCentMap.get(bet.getGameLossPerCentId());
                if (lossPerCent == null) {
                    apiLog.warn("订单{}赔率不存在", bet.getId());
                    continue;
                }
                String liveMonth = TimeUtil.longToStringYmd(bet.getStartTime());
                boolean bingo = false;

                String odds = null;
                //按半场或全场比分判断是否中奖，betType为1正猜，否则反猜；"*"表示只看另一方进球数
                if (bet.getBetType() == 1) {
                    //赛果，猜胜或者负
                    if (bet.getGameType().equals(1)) {
                        // A "*" home score means only away goals count: with scoreAway "2", a
                        // guestHalf of 2 or 3 wins and 1 loses. A non-numeric score throws
                        // NumberFormatException, which the outer catch swallows, so that bet is
                        // skipped.
                        if (lossPerCent.getScoreHome().equals("*")) {
                            int awayOdd = Integer.parseInt(lossPerCent.getScoreAway());
                            bingo = game.getGuestHalf() >= awayOdd;
                        } else if (lossPerCent.getScoreAway().equals("*")) {
                            int homeOdd = Integer.parseInt(lossPerCent.getScoreHome());
                            //是主赢
                            bingo = game.getHomeHalf() >= homeOdd;
                        } else {
                            // Exact-score case: both sides are compared as strings, so a row of
                            // "1"/"0" wins only on a 1:0 half-time score.
                            bingo = lossPerCent.getScoreAway().equals(game.getGuestHalf().toString()) && lossPerCent.getScoreHome().equals(game.getHomeHalf().toString());
                        }
                    } else {
                        if (lossPerCent.getScoreHome().equals("*")) {
                            int awayOdd = Integer.parseInt(lossPerCent.getScoreAway());
                            bingo = game.getGuestFull() >= awayOdd;
                        } else if (lossPerCent.getScoreAway().equals("*")) {
                            int homeOdd = Integer.parseInt(lossPerCent.getScoreHome());
                            bingo = game.getHomeFull() >= homeOdd;
                        } else {
                            bingo = lossPerCent.getScoreAway().equals(game.getGuestFull().toString()) && lossPerCent.getScoreHome().equals(game.getHomeFull().toString());
                        }
                    }
                    // Forward bets are paid at lossPerCent, and reverse bets at antiPerCent.
                    odds = lossPerCent.getLossPerCent();
                } else {
                    // The reverse branch negates each forward test. For example, with threshold
                    // "2", a guestHalf of 1 wins because 1 < 2.
                    if (bet.getGameType().equals(1)) {
                        if (lossPerCent.getScoreHome().equals("*")) {
                            int awayOdd = Integer.parseInt(lossPerCent.getScoreAway());
                            bingo = game.getGuestHalf() < awayOdd;
                        } else if (lossPerCent.getScoreAway().equals("*")) {
                            int homeOdd = Integer.parseInt(lossPerCent.getScoreHome());
                            //是主赢
                            bingo = game.getHomeHalf() < homeOdd;
                        } else {
                            // By De Morgan, a reverse exact-score bet wins whenever either side
                            // differs from the stated score.
                            bingo = !lossPerCent.getScoreAway().equals(game.getGuestHalf().toString()) || !lossPerCent.getScoreHome().equals(game.getHomeHalf().toString());
                        }
                    } else {
                        if (lossPerCent.getScoreHome().equals("*")) {
                            int awayOdd = Integer.parseInt(lossPerCent.getScoreAway());
                            bingo = game.getGuestFull() < awayOdd;
                        } else if (lossPerCent.getScoreAway().equals("*")) {
                            int homeOdd = Integer.parseInt(lossPerCent.getScoreHome());
                            bingo = game.getHomeFull() < homeOdd;
                        } else {
                            bingo = !lossPerCent.getScoreAway().equals(game.getGuestFull().toString()) || !lossPerCent.getScoreHome().equals(game.getHomeFull().toString());
                        }
                    }
                    odds = lossPerCent.getAntiPerCent();
                }
                //结算信息
                BallBet edit = BallBet.builder().statusSettlement(1).settlementTime(System.currentTimeMillis()).settlememntPerson("sys").build();
                edit.setId(bet.getId());
                // ymdS is dated from this settlement moment, not from the match start.
                edit.setYmdS(TimeUtil.longToStringYmd(edit.getSettlementTime()));
                // 4 marks a win payout; it becomes 13 when a losing bet with even == 1 has its
                // stake returned.
                int balanceType = 4;

                //对玩家余额预处理
                BallPlayer player = playerService.findById(bet.getPlayerId());
                if (bingo) {
                    /**计算赔率金额方法**/
                    Long oddsLong = BallBetServiceImpl.arithmeticBingo(bet.getBetMoney(), odds);
                    //vip加成
                    if (player.getVipLevel() != null && player.getVipLevel() > 0) {
                        BallVip byLevel = vipService.findByLevel(player.getVipLevel());
                        if (!byLevel.getLevelProfit().equals("0")) {
                            // VIP bonus = oddsLong × levelProfit ÷ PLAYER_MONEY_UNIT, truncated by
                            // longValue. Only the exact string "0" skips this step, and any other
                            // zero form simply adds 0.
                            Double profit = BigDecimalUtil.div(BigDecimalUtil.mul(oddsLong, Double.valueOf(byLevel.getLevelProfit())), BigDecimalUtil.PLAYER_MONEY_UNIT);
                            oddsLong += profit.longValue();
                        }
                    }
                    edit.setWinningAmount(oddsLong);
                    //由于预处理的用户账户余额之后，将bet添加为中奖金额，为了计算账变金额
                    bet.setWinningAmount(oddsLong);
                    edit.setStatusOpen(1);
                } else {
                    // A losing bet flagged even == 1 gets its stake back: bingo is set so that a
                    // type 13 balance change is built, while statusOpen still records a loss (2).
                    if (bet.getEven() == 1) {
                        edit.setWinningAmount(bet.getBetMoney());
                        bingo = true;
                        balanceType = 13;
                    } else {
                        edit.setWinningAmount(0l);
                    }
                    edit.setStatusOpen(2);
                }
                // The settlement is written before any record is built, so an exception after this
                // point leaves the bet settled but without its balance-change and rebate records.
                betService.edit(edit);
                //生成账变和返利记录，玩家余额不在此修改
                while (true) {
                    // The stake is released from frozenBet, floored at 0 so a smaller frozen
                    // amount cannot go negative.
                    long frozenBet = player.getFrozenBet() - bet.getBetMoney();
                    // Derived from the player snapshot, with version included for an optimistic
                    // update; null accumulated totals count as 0.
                    BallPlayer editPlayer = BallPlayer.builder().balance(player.getBalance() + edit.getWinningAmount()).version(player.getVersion()).cumulativeWinning(player.getCumulativeWinning() + edit.getWinningAmount())
                            .accumulativeBet((player.getAccumulativeBet() == null ? 0l : player.getAccumulativeBet()) + bet.getBetMoney())
                            .accumulateCbet((player.getAccumulateCbet() == null ? 0l : player.getAccumulateCbet()) + bet.getBetMoney())
                            .frozenBet(frozenBet < 0 ? 0 : frozenBet).build();
                    editPlayer.setId(player.getId());
                    //判断是否有活跃数据，今日存在值的话，说明已经活跃
                    String todayBet = "player_day_bet_today:" + player.getId().toString() + TimeUtil.longToStringYmd(systemConfig.getBackType() == 0 ? bet.getStartTime() : bet.getSettlementTime()); //今天投注写入缓存
                    Object o1 = redisUtil.get(todayBet);

                    // Only players with vipRank above 1 count as active, at most once per key. The
                    // TTL is 172800 s minus a random 1000–2000 s, so same-day keys do not all
                    // expire together.
                    if (player.getVipRank() > 1 && o1 == null) {
                        //存在两天的过期时间，因为存在一夜的可能
                        redisUtil.set(todayBet, "0", 172800 - TimeUtil.getRandomNum(1000, 2000));
                        editPlayer.setBetCount(player.getBetCount() + 1);
                        // b is the player's total holdings, meaning balance plus both frozen
                        // amounts, from the snapshot.
                        long b = player.getBalance() + player.getFrozenBet() + player.getFrozenWithdrawal();
                        //判断是否金额投注达到，没有被领取过。
                        if (editPlayer.getBetCount() >= teamIncentive.getAimDays() && ((teamIncentive.getAimMoney() * BigDecimalUtil.PLAYER_MONEY_UNIT < b)) && !player.getBetToday().equals("1")) {
                            // Only the player's superTree is carried into the incentive entry.
                            teamIncentivesList.add(BallTeamIncentive.builder().superTree(player.getSuperTree()).build());
                            editPlayer.setBetToday("1");
                        }
                    }

                    List<String> isSuccess = new ArrayList<>();
                    if (isSuccess != null) {
                        if (bingo) {//付款
                            String remark = (ishand ? "手动" : "自动") + "订单结算" + "-" + "用户:" + player.getUsername() + "-" + "订单号:" + bet.getOrderNo() + "-";
                            if (balanceType == 13) {
                                remark += ("未中奖保本退回金额:" + (bet.getBetMoney() / BigDecimalUtil.PLAYER_MONEY_UNIT));
                            } else {
                                // The win remark shows the winning amount converted to display
                                // units at PLAYER_MONEY_UNIT_SCALE.
                                remark += ("中奖盈利:" + BigDecimalUtil.div(edit.getWinningAmount(), BigDecimalUtil.PLAYER_MONEY_UNIT, BigDecimalUtil.PLAYER_MONEY_UNIT_SCALE));
                            }
                            // initMoney is the snapshot balance, and dnedMoney is that balance
                            // plus the winning amount, matching editPlayer.
                            multBalanceChanges.add(BallBalanceChange.builder()
                                    .playerId(player.getId())
                                    .accountType(player.getAccountType())
                                    .userId(player.getUserId())
                                    .parentId(player.getSuperiorId())
                                    .username(player.getUsername())
                                    .superTree(player.getSuperTree())
                                    .initMoney(player.getBalance())
                                    .changeMoney(edit.getWinningAmount())
                                    .dnedMoney(editPlayer.getBalance())
                                    .createdAt(System.currentTimeMillis())
                                    .balanceChangeType(balanceType)
                                    .orderNo(bet.getOrderNo())
                                    .remark(remark)
                                    .build());
                        }
                        // Stake-based rebates are built for every settled bet, whether it won,
                        // lost or was refunded.
                        if (commissionRules != null) {
                            List<BallLoggerBack> backList = logBetBack(bet, player, multBalanceChanges, commissionRules, commissionStrategies.get(0));
                            betBack.addAll(backList);
                        }
                        // Refunds (type 13) earn no profit rebate. Failures here are caught
                        // locally, so the bet still counts as settled and keeps its stake rebates.
                        if (balanceType != 13 && bingo && commissionRulesBingo != null) {
                            try {
                                List<BallLoggerBack> backList2 = logBetBingo(player, bet, multBalanceChanges, commissionRulesBingo, commissionStrategiesBingo.get(0));
                                betBack.addAll(backList2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        betPlayerIds.add(bet.getPlayerId());
                        betOrderNos.add(bet.getOrderNo());

                        // 统计参数集合
                        settleCount++;
                        updates.add(edit);
                        // Once more than 2000 records are buffered they are sent and the buffer is
                        // replaced; a serialization failure is printed and that batch is discarded
                        // as well.
                        if (betBack.size() > 2000) {
                            try {
                                messageQueue2Service.putMessage(MessageQueueDTO.builder().type(18).data(JsonUtil.toJson(betBack)).build());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            betBack = new ArrayList<>();
                        }
                        break;
                    }
                    player = playerService.findByIdNoCache(player.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sends whatever rebate records remain after the last bet, if any.
        if (betBack.size() > 0) {
            try {
                try {
                    messageQueue2Service.putMessage(MessageQueueDTO.builder().type(18).data(JsonUtil.toJson(betBack)).build());
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                betBack = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Logs the game id, the elapsed time in whole seconds (integer division), and the settled
        // count.
        apiLog.info("补返利结算时间{}：{}s,{}", game.getId(), (System.currentTimeMillis() - curr) / 1000, settleCount);
    }

    /**
     * Walks the rules in level order. Level 0 credits the bettor, and each later rule with a
     * positive commission climbs exactly one superior from the last player reached, whatever its
     * level number says. For example, with level 1 at 0 and level 2 at 0.5, the level 2 rebate
     * goes to the direct superior. The climb stops at a null or 0 superior id.
     */
    private List<BallLoggerBack> logBetBack(BallBet bet, BallPlayer player, List<BallBalanceChange> multBalanceChanges, List<CommissionRules> commissionRules, BallCommissionStrategy commissionStrategy) {
        List<BallLoggerBack> backList = new ArrayList<>();
        for (CommissionRules comm : commissionRules) {
            // Rules whose parsed commission is 0 or less are skipped without moving up the chain.
            Double perDouble = TimeUtil.isDouble(comm.getCommission());
            if (perDouble <= 0) {
                continue;
            }
            if (comm.getLevel() == 0) {
                backTo(commissionStrategy, bet, player, perDouble, systemConfig, backList, multBalanceChanges);
            } else {
                //获取上级。补传上级层数
                if (player.getSuperiorId() == null || player.getSuperiorId() == 0) {
                    break;
                }
                BallPlayer parentPlayer = playerService.findById(player.getSuperiorId());
                backTo(commissionStrategy, bet, parentPlayer, perDouble, systemConfig, backList, multBalanceChanges);
                player = parentPlayer;
            }
        }
        return backList;
    }

    private void backTo(BallCommissionStrategy comm, BallBet bet, BallPlayer player, Double perDouble, BallSystemConfig systemConfig, List<BallLoggerBack> backList, List<BallBalanceChange> multBalanceChanges) {
        // The rate is commission ÷ PER_UNIT, and money = stake × rate truncated to a long; amounts
        // that truncate to 0 produce no record.
        Double per = BigDecimalUtil.div(perDouble, BigDecimalUtil.PER_UNIT);
        Double mul = BigDecimalUtil.mul(bet.getBetMoney(), per);
        long money = mul.longValue();
        if (money == 0) {
            return;
        }
        // Stake rebates are only recorded, as type 1 with status 3, and nothing is credited to the
        // player here.
        backList.add(BallLoggerBack.builder()
                .ymd(TimeUtil.longToStringYmd(System.currentTimeMillis()))//数据发生时间
                .createdAt(System.currentTimeMillis())
                .startTime(game.getStartTime())//比赛时间，到分钟
                .startYmd(TimeUtil.longToStringYmd(game.getStartTime()))
                .money(money)//流水
                .type(1)//类型
                .status(3)
                .accountType(player.getAccountType())
                .playerId(player.getId())//代理id
                .orderNo(String.valueOf(bet.getOrderNo()))
                .build());
    }

    /**
     * Same superior climb as logBetBack, but it also stops when a superior cannot be loaded.
     * Profit rebate records are returned to run(), which batches them for the queue.
     */
    private List<BallLoggerBack> logBetBingo(BallPlayer player, BallBet bet, List<BallBalanceChange> multBalanceChanges, List<CommissionRules> commissionRules, BallCommissionStrategy commissionStrategy) {
        List<BallLoggerBack> backList = new ArrayList<>();
        try {
            for (CommissionRules comm : commissionRules) {
                Double perDouble = TimeUtil.isDouble(comm.getCommission());
                if (perDouble <= 0) {
                    continue;
                }
                if (comm.getLevel() == 0) {
                    //代理本身
                    bingoTo(commissionStrategy, bet, player, perDouble, backList, multBalanceChanges);
                } else {
                    //获取上级
                    if (player.getSuperiorId() == null || player.getSuperiorId() == 0) {
                        break;
                    }
                    BallPlayer parentPlayer = playerService.findById(player.getSuperiorId());
                    if (parentPlayer == null) {
                        break;
                    }
                    bingoTo(commissionStrategy, bet, parentPlayer, perDouble, backList, multBalanceChanges);
                    player = parentPlayer;
                }
            }
        } catch (Exception e) {
            // Levels already handled keep their records.
            e.printStackTrace();
        }
        return backList;
    }

    //按中奖盈利计算彩金返利
    private void bingoTo(BallCommissionStrategy comm, BallBet bet, BallPlayer player, Double perDouble, List<BallLoggerBack> backList, List<BallBalanceChange> multBalanceChanges) {
        Double per = BigDecimalUtil.div(perDouble, BigDecimalUtil.PER_UNIT);
        Double mul = BigDecimalUtil.mul((bet.getWinningAmount() - bet.getBetMoney()), per);
        long money = mul.longValue();
        if (money == 0) {
            return;
        }
        if (comm.getAutomaticDistribution() == 1 && systemConfig.getSwitchRebate() == 0) {
            //额度加成并直接代发
            while (true) {
                // Builds the credit from the current snapshot; null balance or activity counts as
                // 0.
                BallPlayer editPlayer = BallPlayer.builder()
                        .balance((player.getBalance() == null ? 0l : player.getBalance()) + money)
                        .cumulativeActivity((player.getCumulativeActivity() == null ? 0l : player.getCumulativeActivity()) + money)
                        .version(player.getVersion()).build();
                editPlayer.setId(player.getId());
                // Versioned update against the snapshot; on false, the player is reloaded without
                // cache and the credit is rebuilt. There is no retry limit.
                boolean b1 = playerService.editAndClearCache(editPlayer, player);
                if (b1) {
                    // The balance change and the paid (status 2) record are written only after the
                    // balance update succeeded.
                    ballBalanceChangeService.insert(BallBalanceChange.builder()
                            .playerId(player.getId())
                            .accountType(player.getAccountType())
                            .userId(player.getUserId())
                            .username(player.getUsername())
                            .parentId(player.getSuperiorId())
                            .superTree(player.getSuperTree())
                            .balanceChangeType(5)
                            .createdAt(System.currentTimeMillis())
                            .dnedMoney(editPlayer.getBalance())
                            .initMoney(player.getBalance())
                            .changeMoney(money)
                            .orderNo(bet.getOrderNo())
                            .build());
                    BallLoggerBack save = BallLoggerBack.builder()
                            .ymd(TimeUtil.longToStringYmd(System.currentTimeMillis()))//数据发生时间
                            .createdAt(System.currentTimeMillis())
                            .startTime(game.getStartTime())//比赛时间，到分钟
                            .startYmd(TimeUtil.longToStringYmd(game.getStartTime()))//比赛时间，到天
                            .money(money)//流水
                            .type(2)//类型
                            .gameId(bet.getGameId())//游戏id
                            .orderNo(String.valueOf(bet.getOrderNo()))
                            .status(2)
                            .accountType(player.getAccountType())
                            .playerId(player.getId())//代理id
                            .playerName(player.getUsername())//代理名称
                            .superTree(player.getSuperTree())//代理关系树
                            .step(player.getVipRank()).build();//返点规则级别信息
                    //获取对应层数上级
                    String superTree = player.getSuperTree();
                    // superTree is split on "_". "_12_34" gives ["", "12", "34"], so player 12 is
                    // the top and player 34 the first. "_12" gives length 2, so player 12 fills
                    // both names. The values "0" and "_" are skipped.
                    if (!superTree.equals("0") && !superTree.equals("_")) {//找到第一级
                        String[] split = superTree.split("_");
                        // A failed lookup or parse only leaves the name fields empty; the record
                        // is still added.
                        try {
                            BallPlayer superPlayer = playerService.findById(Long.parseLong(split[1]));
                            save.setTopUsername(superPlayer.getUsername());
                            if (split.length == 2) {
                                save.setFirstUsername(superPlayer.getUsername());
                            } else if (split.length > 2) {
                                BallPlayer firstPlayer = playerService.findById(Long.parseLong(split[2]));
                                save.setFirstUsername(firstPlayer.getUsername());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    backList.add(save);
                    return;
                }
                player = playerService.findByIdNoCache(player.getId());
            }
        } else if (comm.getAutomaticDistribution() == 1 && systemConfig.getSwitchRebate() == 1) {
            // Automatic distribution is on but rebates are switched to pending, so the record has
            // status 3 and no balance is changed.
            BallLoggerBack save = BallLoggerBack.builder()
                    .ymd(TimeUtil.longToStringYmd(System.currentTimeMillis()))//数据发生时间
                    .createdAt(System.currentTimeMillis())
                    .startTime(game.getStartTime())//比赛时间，到分钟
                    .startYmd(TimeUtil.longToStringYmd(game.getStartTime()))//比赛时间，到天
                    .money(money)//流水
                    .gameId(bet.getGameId())//游戏id
                    .orderNo(String.valueOf(bet.getOrderNo()))
                    .type(2)//类型
                    .status(3)
                    .accountType(player.getAccountType())
                    .playerId(player.getId())//代理id
                    .playerName(player.getUsername())//代理名称
                    .superTree(player.getSuperTree())//代理关系树
                    .step(player.getVipRank()).build();//返点规则级别信息
            //获取对应层数上级
            String superTree = player.getSuperTree();
            // Same superTree parsing as the paid branch: split[1] is the top superior, and
            // split[2], when present, is the first-level one.
            if (!superTree.equals("0") && !superTree.equals("_")) {//找到第一级
                String[] split = superTree.split("_");
                try {
                    BallPlayer superPlayer = playerService.findById(Long.parseLong(split[1]));
                    save.setTopUsername(superPlayer.getUsername());
                    if (split.length == 2) {
                        save.setFirstUsername(superPlayer.getUsername());
                    } else if (split.length > 2) {
                        BallPlayer firstPlayer = playerService.findById(Long.parseLong(split[2]));
                        save.setFirstUsername(firstPlayer.getUsername());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            backList.add(save);
        } else {
            // Any other combination, for example automaticDistribution not equal to 1, also yields
            // a pending status 3 record with no payment.
            BallLoggerBack save = BallLoggerBack.builder()
                    .ymd(TimeUtil.longToStringYmd(System.currentTimeMillis()))//数据发生时间
                    .createdAt(System.currentTimeMillis())
                    .startTime(game.getStartTime())//比赛时间，到分钟
                    .startYmd(TimeUtil.longToStringYmd(game.getStartTime()))//比赛时间，到天
                    .money(money)//流水
                    .type(2)//类型
                    .gameId(bet.getGameId())//游戏id
                    .orderNo(String.valueOf(bet.getOrderNo()))
                    .status(3)
                    .accountType(player.getAccountType())
                    .playerId(player.getId())//代理id
                    .playerName(player.getUsername())//代理名称
                    .superTree(player.getSuperTree())//代理关系树
                    .step(player.getVipRank()).build();//返点规则级别信息
            //获取对应层数上级
            String superTree = player.getSuperTree();
            // The name lookup mirrors the branches above; failures only leave topUsername or
            // firstUsername unset.
            if (!superTree.equals("0") && !superTree.equals("_")) {//找到第一级
                String[] split = superTree.split("_");
                try {
                    BallPlayer superPlayer = playerService.findById(Long.parseLong(split[1]));
                    save.setTopUsername(superPlayer.getUsername());
                    if (split.length == 2) {
                        save.setFirstUsername(superPlayer.getUsername());
                    } else if (split.length > 2) {
                        BallPlayer firstPlayer = playerService.findById(Long.parseLong(split[2]));
                        save.setFirstUsername(firstPlayer.getUsername());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            backList.add(save);
        }
    }
}
