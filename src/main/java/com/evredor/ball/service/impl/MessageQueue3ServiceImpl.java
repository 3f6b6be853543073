/*
 * Runs a Redis-backed queue of statistics jobs. putMessage appends to the right of a Redis list,
 * and startQueue, once started by the scheduler, pops from the left forever, so jobs run one at a
 * time in arrival order. Type 20 merges per-player, per-day betting totals through betStatis. Type
 * 21 walks each new member's ancestor chain through teamStatis and grants team rewards by the
 * configured rules. Both handlers rely on a version field: they reload the record and retry until
 * one update succeeds.
 */
package com.evredor.ball.service.impl;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBetStatis;
import com.evredor.ball.bean.dao.BallIncentiveStatis;
import com.evredor.ball.bean.dao.BallLoggerTeam;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.bean.dto.queue.MessageQueueDTO;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallBetStatisMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.IMessageQueue3Service;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallBonusConfigService;
import com.evredor.ball.service.admin.IBallCommissionRechargeService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallLoggerRebateService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerActiveService;
import com.evredor.ball.service.admin.IBallPlayerAimService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallTodoService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.incentive.IBallIncentiveStatisService;
import com.evredor.ball.service.incentive.IBallLoggerTeamService;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 任务队列3
 */
@Service
public class MessageQueue3ServiceImpl implements IMessageQueue3Service {
    private Logger logger = LoggerFactory.getLogger("TASK_LOG");
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    IBallBetService betService;
    @Autowired
    IBallLoggerBackService loggerBackService;
    @Autowired
    IBallBalanceChangeService ballBalanceChangeService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallLoggerRechargeService loggerRechargeService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallVipService vipService;
    @Autowired
    IBallBonusConfigService bonusConfigService;
    @Autowired
    IBallTodoService todoService;
    @Autowired
    IBallCommissionRechargeService commissionRechargeService;
    @Autowired
    IBallLoggerRebateService loggerRebateService;
    @Autowired
    IBallPaymentManagementService paymentManagementService;
    @Autowired
    IBallPlayerActiveService playerActiveService;
    @Autowired
    IBallPlayerAimService playerAimService;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IBallPlayerService iBallPlayerService;
    @Autowired
    IBallBetStatisService ballBetStatisService;
    @Autowired
    BallBetStatisMapper ballBetStatisMapper;
    @Autowired
    IBasePlayerService basePlayerService;
    @Autowired
    IBallIncentiveStatisService incentiveStatisService;
    @Autowired
    IBallTeamIncentiveService teamIncentiveService;
    @Autowired
    IBallLoggerTeamService loggerTeamService;


    @Override
    public void putMessage(MessageQueueDTO message) {
        // startQueue reads this key with lpop and parses each entry as JSON into MessageQueueDTO,
        // so the string pushed here must be that JSON form; pushing right and popping left keeps
        // first-in, first-out order.
        redisUtil.rightSet("ball_ball_logger_queue_3", message.toString());
    }

    @Override
    @Scheduled(fixedDelay = 1000)
    public void startQueue() {
        while (true) {
            Object task = null;
            try {
                BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
                // While the config is missing or queueOn is 0 nothing is popped, so queued
                // messages wait in Redis rather than being lost.
                if (systemConfig != null && systemConfig.getQueueOn() != 0) {
                    task = redisUtil.lpop("ball_ball_logger_queue_3");
                    if (task != null && !StringUtils.isBlank(task.toString())) {
                        MessageQueueDTO message = JsonUtil.fromJson(task.toString(), MessageQueueDTO.class);
                        long curr = System.currentTimeMillis();
                        // Types other than 20 and 21 are popped and dropped without any log.
                        switch (message.getType()) {
                            case 20:
                                //投注统计
                                betStatis(message);
                                break;
                            case 21:
                                //团队统计
                                teamStatis(message);
                                break;
                        }
                        long time = System.currentTimeMillis() - curr;
                        // Only slow jobs are logged, e.g. a type 21 job taking 2500 ms logs type
                        // 21 and 2500.
                        if (time > 2000) {
                            logger.info("队列3任务：{},用时：{}ms", message.getType(), time);
                        }
                    } else {
                        Thread.sleep(1000);
                    }
                } else {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // The popped entry is not pushed back, so a failed job survives only in this log
                // line; task is still null if the failure came before the pop.
                if (task != null)
                    logger.error("任务3处理失败:{}", task);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    /**
     * 处理团队统计
     *
     * @param finalMessage
     * @throws IOException
     */
    private void teamStatis(MessageQueueDTO finalMessage) throws IOException {
        String data = finalMessage.getData();
        // Rules and switches come from the single record returned by findOne, which must exist and
        // hold its rules as a JSON array of player-count thresholds with rewards.
        List<BallTeamIncentive> ballBetStatis = JsonUtil.fromJsonToList(data, BallTeamIncentive.class);
        BallTeamIncentive one = teamIncentiveService.findOne();
        List<TeamIncentiveDto> rules = JsonUtil.fromJsonToList(one.getRules(), TeamIncentiveDto.class);
        for (BallTeamIncentive item : ballBetStatis) {
            String superTree = item.getSuperTree();
            String[] split = superTree.split("_");
            // Walks the ancestor ids from the nearest upward, at most PLAYER_QUERY_STEP - 1
            // levels. For superTree "_5_9_12_" split gives ["", "5", "9", "12"] because Java drops
            // the trailing empty part, so a large enough step visits 12, 9, then 5 and stops at
            // the leading empty element.
            for (int i = 1; i < CommonContant.PLAYER_QUERY_STEP && split.length >= i; i++) {
                String s = split[split.length - i];
                if (StringUtils.isBlank(s)) {
                    break;
                }
                BallPlayer player = basePlayerService.findById(Long.parseLong(s));
                // The record passed in carries counts 1 and version 1 for this ancestor; the
                // returned counts is what thresholds are checked against. This runs even when the
                // incentive status is off.
                BallIncentiveStatis mstatis = incentiveStatisService.mstatis(player, BallIncentiveStatis.builder().counts(1).playerId(player.getId()).version(1).build());
                if (one.getStatus() == 1) {
                    // The scan stops at the first threshold not reached, so rules must be in
                    // ascending player order; every earlier rule that is met yields one log record
                    // in this pass.
                    for (TeamIncentiveDto itemc : rules) {
                        if (mstatis.getCounts() >= itemc.getPlayers()) {
                            // With auto == 1 the record is status 2 with operator "sys" and the
                            // reward is credited below; otherwise it is status 1 with no operator
                            // and no credit here.
                            BallLoggerTeam save = BallLoggerTeam.builder()
                                    .counts(itemc.getPlayers())
                                    .money(itemc.getReward())
                                    .status(one.getAuto() == 1 ? 2 : 1)
                                    .playerId(player.getId())
                                    .playerName(player.getUsername())
                                    .step(player.getVipRank())
                                    .superTree(player.getSuperTree())
                                    .operUser(one.getAuto() == 1 ? "sys" : null)
                                    .build();
                            // split[1] is the top id of the incoming member's tree, not of the
                            // rewarded ancestor, so each record in this pass gets the same top
                            // username; a failed lookup is only printed and leaves it unset.
                            if (!superTree.equals("0") && !superTree.equals("_")) {
                                try {
                                    BallPlayer superPlayer = basePlayerService.findById(Long.parseLong(split[1]));
                                    save.setTopUsername(superPlayer.getUsername());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            save.setCreatedAt(System.currentTimeMillis());
                            BallLoggerTeam insert = loggerTeamService.insert(save);
                            if (insert != null && one.getAuto() == 1) {
                                // The configured reward is scaled by PLAYER_MONEY_UNIT into
                                // balance units before crediting.
                                long money = itemc.getReward() * BigDecimalUtil.PLAYER_MONEY_UNIT;
                                // The edit carries the version read with player; when
                                // editAndClearCache returns false the player is reloaded and the
                                // reward is added to the fresh balance. Nothing limits the
                                // retries.
                                while (true) {
                                    BallPlayer edit = BallPlayer.builder().version(player.getVersion()).balance(player.getBalance() + money).build();
                                    edit.setId(player.getId());
                                    boolean b = basePlayerService.editAndClearCache(edit, player);
                                    if (b) {
                                        // The type 35 change row is written only after the balance
                                        // update succeeds, using the same player snapshot for the
                                        // initial and final amounts.
                                        ballBalanceChangeService.insert(BallBalanceChange.builder()
                                                .playerId(player.getId())
                                                .accountType(player.getAccountType())
                                                .userId(player.getUserId())
                                                .username(player.getUsername())
                                                .parentId(player.getSuperiorId())
                                                .superTree(player.getSuperTree())
                                                .balanceChangeType(35)
                                                .createdAt(System.currentTimeMillis())
                                                .dnedMoney(player.getBalance() + money)
                                                .initMoney(player.getBalance())
                                                .changeMoney(money)
                                                .build());
                                        break;
                                    }
                                    player = basePlayerService.findById(player.getId());
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理投注统计
     *
     * @param finalMessage
     * @throws IOException
     */
    private void betStatis(MessageQueueDTO finalMessage) throws IOException {
        String data = finalMessage.getData();
        // Each item holds one player's day totals plus countSet, the set of bettor ids; betCount
        // and betPlayer are derived from that set before the insert is tried.
        List<BallBetStatis> ballBetStatis = JsonUtil.fromJsonToList(data, BallBetStatis.class);
        for (BallBetStatis item : ballBetStatis) {
            item.setBetCount(item.getCountSet().size());
            item.setBetPlayer(StringUtils.join(item.getCountSet(), ","));
            int minsert = ballBetStatisService.minsert(item);
            // A result of 0 is taken to mean the row already exists, so the item is merged into it
            // instead.
            if (minsert == 0) {
                BallBetStatis edit = BallBetStatis.builder()
                        .playerId(item.getPlayerId())
                        .betCount(item.getBetCount())
                        .betPlayer(item.getBetPlayer())
                        .betMoney(item.getBetMoney())
                        .bingoMoney(item.getBingoMoney())
                        .ymdStamp(item.getYmdStamp())
                        .version(item.getVersion())
                        .tableName(item.getTableName())
                        .countSet(item.getCountSet())
                        .build();
                // Each attempt rereads the stored row and adds the item's amounts to it, so a lost
                // race never adds an item twice. E.g. stored betMoney 500 with betPlayer "3,7",
                // plus an item of 200 with countSet {7,9}, writes 700, betPlayer 3,7,9 and
                // betCount 3.
                do {
                    BallPlayer player = basePlayerService.findById(edit.getPlayerId());
                    // createdAt is set to the item's day stamp before the lookup, so
                    // findByPlayerId receives both the player and the day.
                    player.setCreatedAt(edit.getYmdStamp());
                    BallBetStatis db = ballBetStatisService.findByPlayerId(player);
                    if (db == null) {
                        // Returning here also skips every later item in the same payload.
                        return;
                    }
                    edit.setVersion(db.getVersion());
                    edit.setBetMoney(db.getBetMoney() + item.getBetMoney());
                    edit.setBingoMoney(db.getBingoMoney() + item.getBingoMoney());
                    edit.setId(db.getId());
                    String[] split = db.getBetPlayer().split(",");
                    Set<String> dbPlayer = new HashSet<>(Arrays.asList(split));
                    // Union of stored and incoming bettor ids, so someone counted on both sides is
                    // counted once.
                    edit.getCountSet().addAll(dbPlayer);
                    edit.setBetCount(edit.getCountSet().size());
                    edit.setBetPlayer(StringUtils.join(edit.getCountSet(), ","));
                    // Only exactly one updated row ends the loop; any other count reloads and
                    // tries again.
                    int mupdate = ballBetStatisMapper.mupdate(edit);
                    if (mupdate == 1) {
                        break;
                    }
                } while (true);
            }
        }
    }


}
