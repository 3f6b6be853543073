/*
 * Checks the watch-list feature end to end through MockMvc and the services. Helpers save players
 * with a superTree path, a group size and a direct-subordinate count. They also create role-2
 * proxy admins whose BallAdminConfig holds the group and subordinate minimums, with tokens planted
 * in Redis. One test backdates earlier watch rows, runs statisTask directly and reads each proxy's
 * list. The other inserts watch rows by hand and checks who may cancel them through
 * /ball/player/watch/status.
 */
package com.evredor.ball.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallAdminConfig;
import com.evredor.ball.bean.dao.BallLoggerWatch;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.mapper.BallAdminConfigMapper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallLoggerWatchService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The agents' watch list: the task that builds it from each proxy's config, the list each admin
 * sees, and the cancel that only role 1 or the owning proxy may make.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerWatchTest {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86400000L;

    @Autowired
    MockMvc mvc;
    @Autowired
    BallAdminService adminService;
    @Autowired
    BallAdminConfigMapper adminConfigMapper;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallLoggerWatchService loggerWatchService;
    @Autowired
    ScheduledTaskHolder scheduledTasks;
    @Autowired
    RedisUtil redisUtil;

    private BallPlayer player(String superTree, int groupSize, int subSize) {
        // vipRank follows the path depth: "_7_".split("_") leaves "" and "7", so the rank is 2,
        // and "_7_9_" gives 3.
        BallPlayer player = BallPlayer.builder().username("w" + System.nanoTime()).accountType(2).status(1)
                .superTree(superTree).vipRank(superTree.split("_").length).groupSize(groupSize)
                .directlySubordinateNum(subSize).watched(0).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    private String token(BallAdmin admin) {
        adminService.save(admin);
        String token = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        return token;
    }

    /** A proxy's admin, tied to its top-level player, with the given watch config; returns its token. */
    private String proxyAdmin(BallPlayer proxy, Integer groupSize, Integer subSize) {
        // playerName ties the admin to the proxy's top-level player, and the config row links
        // adminId to playerId and holds the minimums.
        BallAdmin admin = BallAdmin.builder().username("pa" + System.nanoTime()).roleId(2L)
                .playerName(proxy.getUsername()).build();
        String token = token(admin);
        adminConfigMapper.insert(BallAdminConfig.builder().adminId(admin.getId()).playerId(proxy.getId())
                .groupSize(groupSize).subSize(subSize).build());
        return token;
    }

    private Long adminId(String token) {
        return adminService.getCurrentUser(token).getId();
    }

    @Test
    void theScheduledTaskListsThePlayersEachProxysConfigSelects() throws Exception {
        // Asserts that statisTask is registered as a scheduled method of the watch service's
        // class. AOP proxies are unwrapped on both sides so that a proxied bean still matches.
        assertThat(scheduledTasks.getScheduledTasks()).anyMatch(t -> t.getTask().getRunnable() instanceof ScheduledMethodRunnable
                && ((ScheduledMethodRunnable) t.getTask().getRunnable()).getMethod().getName().equals("statisTask")
                && AopUtils.getTargetClass(((ScheduledMethodRunnable) t.getTask().getRunnable()).getTarget())
                .equals(AopUtils.getTargetClass(loggerWatchService)));

        BallPlayer proxy = player("_", 0, 0);
        // Direct members of the proxy have superTree _<proxyId>_; deeper has big's id appended and
        // still lies under the proxy.
        String tree = "_" + proxy.getId() + "_";
        // With minimums 5 and 3, big sits exactly on the boundary and qualifies. smallGroup with 4
        // and fewSubs with 2 each miss one minimum.
        BallPlayer big = player(tree, 5, 3);
        BallPlayer smallGroup = player(tree, 4, 3);
        BallPlayer fewSubs = player(tree, 5, 2);
        BallPlayer deeper = player(tree + big.getId() + "_", 9, 9);
        // Its superTree is only _, so it lies outside every proxy.
        BallPlayer outsider = player("_", 9, 9);
        String token = proxyAdmin(proxy, 5, 3);
        BallPlayer otherProxy = player("_", 0, 0);
        // This second proxy has minimums 0 and 0 but still must not list big, which belongs to the
        // first proxy.
        String otherToken = proxyAdmin(otherProxy, 0, 0);

        // the last run was five days ago
        long lastRun = TimeUtil.getDayBegin().getTime() - 5 * DAY;
        // Backdates every watch row newer than lastRun to lastRun. Whatever earlier tests or runs
        // wrote, the last run then looks five days old and statisTask does its work.
        loggerWatchService.update(new UpdateWrapper<BallLoggerWatch>().gt("created_at", lastRun).set("created_at", lastRun));
        // The task is called directly instead of waiting for the schedule.
        loggerWatchService.statisTask();

        // deeper is listed too, so selection covers the proxy's whole subtree. The listed row
        // copies the player's group and subordinate counts.
        mvc.perform(post("/ball/player/watch").header("token", token))
                .andExpect(jsonPath("$.data.totalCount").value(2))
                .andExpect(jsonPath("$.data.results[*].playerId").value(org.hamcrest.Matchers.containsInAnyOrder(
                        big.getId().intValue(), deeper.getId().intValue())))
                .andExpect(jsonPath("$.data.results[?(@.playerId == " + big.getId() + ")].groupSize").value(5))
                .andExpect(jsonPath("$.data.results[?(@.playerId == " + big.getId() + ")].subSize").value(3));
        // A listed player gets watched 1, while players that were not selected keep 0.
        assertThat(playerService.getById(big.getId()).getWatched()).isEqualTo(1);
        assertThat(playerService.getById(smallGroup.getId()).getWatched()).isEqualTo(0);
        assertThat(playerService.getById(fewSubs.getId()).getWatched()).isEqualTo(0);
        assertThat(playerService.getById(outsider.getId()).getWatched()).isEqualTo(0);
        mvc.perform(post("/ball/player/watch").header("token", otherToken).param("playerName", big.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(0));

        // within four days of that run the task does nothing, and watched players are not listed twice
        BallPlayer later = player(tree, 5, 3);
        loggerWatchService.statisTask();
        assertThat(playerService.getById(later.getId()).getWatched()).isEqualTo(0);
        // The count is still 2: neither later nor a repeat of big was added.
        mvc.perform(post("/ball/player/watch").header("token", token)).andExpect(jsonPath("$.data.totalCount").value(2));
    }

    @Test
    void onlyTheOwningProxyOrRoleOneCancelsAWatch() throws Exception {
        BallPlayer proxy = player("_", 0, 0);
        String token = proxyAdmin(proxy, 1, 1);
        String otherToken = proxyAdmin(player("_", 0, 0), 1, 1);
        String superToken = token(BallAdmin.builder().username("sa" + System.nanoTime()).roleId(1L).build());
        BallPlayer member = player("_" + proxy.getId() + "_", 1, 1);
        BallPlayer member2 = player("_" + proxy.getId() + "_", 1, 1);
        // proxyId holds the admin's id, not the proxy player's id.
        BallLoggerWatch watch = BallLoggerWatch.builder().proxyId(adminId(token)).playerId(member.getId())
                .playerName(member.getUsername()).build();
        BallLoggerWatch watch2 = BallLoggerWatch.builder().proxyId(adminId(token)).playerId(member2.getId())
                .playerName(member2.getUsername()).build();
        loggerWatchService.insertBatch(java.util.List.of(watch));
        loggerWatchService.insertBatch(java.util.List.of(watch2));
        // Only member is marked watched, so the cancel below has a flag to reset; member2 stays at
        // 0.
        playerService.editOnly(withId(BallPlayer.builder().watched(1).build(), member.getId()));
        // The watch ids are taken from the list response, as the owner sees them.
        Long watchId = listedId(token, member);
        Long watch2Id = listedId(token, member2);

        // Another proxy's admin is refused, and the watch stays listed.
        mvc.perform(get("/ball/player/watch/status").header("token", otherToken).param("id", String.valueOf(watchId)))
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("not your data"));
        mvc.perform(post("/ball/player/watch").header("token", token).param("playerName", member.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(1));

        // The owner's cancel removes the row from its list and resets the player's watched flag.
        mvc.perform(get("/ball/player/watch/status").header("token", token).param("id", String.valueOf(watchId)))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(post("/ball/player/watch").header("token", token).param("playerName", member.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(0));
        assertThat(playerService.getById(member.getId()).getWatched()).isEqualTo(0);

        // A role-1 admin may cancel a watch owned by any proxy.
        mvc.perform(get("/ball/player/watch/status").header("token", superToken).param("id", String.valueOf(watch2Id)))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(post("/ball/player/watch").header("token", superToken).param("playerName", member2.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(0));
    }

    private static BallPlayer withId(BallPlayer player, Long id) {
        player.setId(id);
        return player;
    }

    private Long listedId(String token, BallPlayer player) throws Exception {
        String body = mvc.perform(post("/ball/player/watch").header("token", token).param("playerName", player.getUsername()))
                .andReturn().getResponse().getContentAsString();
        // JsonPath returns Integer or Long depending on the size of the value, so the id is read
        // through Number.
        return ((Number) com.jayway.jsonpath.JsonPath.read(body, "$.data.results[0].id")).longValue();
    }
}
