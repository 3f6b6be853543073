package com.evredor.ball.ops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.druid.pool.DruidDataSource;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallBetStatis;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.bean.dto.queue.MessageQueueDTO;
import com.evredor.ball.service.IMessageQueue3Service;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.incentive.IBallIncentiveStatisService;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * What the program runs by itself from its start: the admin notices, the database watch and the
 * task queues (queue 2 is fed by the settlement repair, see TestControllerTest).
 */
class BackgroundJobsTest extends OpsContext {
    @Autowired
    MockMvc mvc;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallBetStatisService betStatisService;
    @Autowired
    IBallIncentiveStatisService incentiveStatisService;
    @Autowired
    IBallTeamIncentiveService teamIncentiveService;
    @Autowired
    IMessageQueue3Service messageQueue3Service;
    @Autowired
    DruidDataSource dataSource;

    private BallPlayer player(BallPlayer parent) {
        BallPlayer player = BallPlayer.builder().username("b" + System.nanoTime()).accountType(2).status(1)
                .superTree(parent == null ? "_" : parent.getSuperTree() + parent.getId() + "_")
                .superiorId(parent == null ? 0L : parent.getId()).vipRank(parent == null ? 1 : parent.getVipRank() + 1).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return playerService.getById(player.getId());
    }

    @Test
    void anAdminsSafeBoxChangeReachesTheAdminChat() throws Exception {
        BallAdmin admin = BallAdmin.builder().username("ba" + System.nanoTime()).roleId(1L).tgName("ops_on_call").build();
        adminService.save(admin);
        String token = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        BallPlayer player = player(null);
        long safe = playerSafeService.findByPlayerId(player.getId()).getId();

        mvc.perform(post("/ball/safe/account/edit").header("token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + safe + ",\"playerId\":" + player.getId() + ",\"changeMoney\":12.5,\"step\":6}"))
                .andExpect(jsonPath("$.code").value(200));

        await(30, () -> chat().stream().anyMatch(text -> text.startsWith("@ops_on_call " + admin.getUsername() + " 超级管理员 127.0.0.1 ")
                && text.contains(" 保险柜[" + player.getUsername() + "]上/下分[12.5]")));
    }

    @Test
    void theDatabaseWatchReportsWhenThePoolCanGiveNoConnection() throws Exception {
        String password = dataSource.getPassword();
        List<Connection> held = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean stop = new AtomicBoolean();
        // takes every pooled connection and keeps asking for more, which the database now refuses
        Thread borrower = new Thread(() -> {
            while (!stop.get()) {
                try {
                    held.add(dataSource.getConnection());
                } catch (SQLException exhausted) {
                    // waited the pool's max-wait for a connection
                }
            }
        });
        try {
            dataSource.setPassword(password + "-refused");
            borrower.start();
            await(60, () -> chat().contains("ballmysql 连接超时，次数：5"));
        } finally {
            stop.set(true);
            dataSource.setPassword(password);
            borrower.join(20000);
            for (Connection c : held) {
                c.close();
            }
        }
    }

    @Test
    void queue3WritesTheBetAndTeamStatisticsPutOnIt() throws Exception {
        BallSystemConfig edit = BallSystemConfig.builder().queueOn(1).build();
        edit.setId(systemConfigService.getSystemConfig().getId());
        systemConfigService.edit(edit);
        BallTeamIncentive incentive = BallTeamIncentive.builder().status(0)
                .odds(new ArrayList<>(List.of(new TeamIncentiveDto(2, 10L)))).build();
        incentive.setId(teamIncentiveService.findOne().getId());
        teamIncentiveService.edit(incentive);
        BallPlayer top = player(null);
        BallPlayer agent = player(top);
        BallPlayer member = player(agent);
        long day = TimeUtil.stringToTimeStamp("2014-03-0" + (1 + System.nanoTime() % 9), "yyyy-MM-dd");
        BallBet bet = BallBet.builder().playerId(member.getId()).superTree(member.getSuperTree()).betMoney(900L).winningAmount(400L).build();
        bet.setCreatedAt(day + 3600000L);
        Map<Long, BallBetStatis> totals = new HashMap<>();
        betStatisService.betStatis(totals, bet);

        messageQueue3Service.putMessage(MessageQueueDTO.builder().type(20).data(JsonUtil.toJson(new ArrayList<>(totals.values()))).build());
        messageQueue3Service.putMessage(MessageQueueDTO.builder().type(21)
                .data(JsonUtil.toJson(List.of(BallTeamIncentive.builder().superTree(member.getSuperTree()).build()))).build());

        await(30, () -> {
            agent.setCreatedAt(day);
            BallBetStatis row = betStatisService.findByPlayerId(agent);
            return row != null && row.getBetMoney() == 900 && row.getBingoMoney() == 400 && row.getBetCount() == 1
                    && incentiveStatisService.findByPlayerId(top) != null && incentiveStatisService.findByPlayerId(top).getCounts() == 1
                    && incentiveStatisService.findByPlayerId(agent) != null && incentiveStatisService.findByPlayerId(agent).getCounts() == 1;
        });
    }
}
