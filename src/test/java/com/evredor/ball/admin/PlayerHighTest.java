/*
 * Drives the admin high-value player endpoints through MockMvc against a running application
 * context. Each test saves a fresh role-1 admin, puts its token in Redis and takes a threshold
 * from the clock; players are saved with a unit count times 100. A GET on /ball/player/high with
 * cumulativeTopUp runs the query that rebuilds the list, and a POST lists it, filtered by username
 * and highMark. /ball/player/high/del sets or clears the whitelist mark depending on the HTTP
 * method.
 */
package com.evredor.ball.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.utils.RedisUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The high-value player list: the query that records them, the paged list, and the whitelist
 * flag that the HTTP method of del picks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerHighTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    RedisUtil redisUtil;

    String token;
    /** A threshold in whole units above every earlier run's players. */
    long threshold;

    @BeforeEach
    void admin() {
        // Names carry nanoTime so that repeated runs against the same database do not clash.
        BallAdmin admin = BallAdmin.builder().username("high" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        token = "t" + System.nanoTime();
        // Maps the token to the admin id so that the token header below authenticates as this
        // admin.
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        // The threshold is used as a whole-unit amount, so a player saved with threshold units
        // stores threshold * 100.
        threshold = System.currentTimeMillis();
    }

    private BallPlayer player(int accountType, long topUpUnits) {
        // The tests expect only accountType 2 to be picked by the query, as notMember with type 1
        // shows; highMark starts at 0.
        BallPlayer player = BallPlayer.builder().username("h" + System.nanoTime()).accountType(accountType).status(1)
                .superTree("_").cumulativeTopUp(topUpUnits * 100).highMark(0).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    private ResultActions list(String username) throws Exception {
        return mvc.perform(post("/ball/player/high").header("token", token).param("username", username));
    }

    @Test
    void queryRecordsPlayersAtTheThresholdAndTheListShowsThem() throws Exception {
        // Three players straddle the threshold by one unit to pin the boundary: at counts, below
        // does not.
        BallPlayer above = player(2, threshold + 1);
        BallPlayer at = player(2, threshold);
        BallPlayer below = player(2, threshold - 1);
        BallPlayer notMember = player(1, threshold + 1);

        // The query takes the threshold in whole units while stored amounts are hundredths, so
        // threshold T matches stored values of T * 100 and above.
        mvc.perform(get("/ball/player/high").header("token", token).param("cumulativeTopUp", String.valueOf(threshold)))
                .andExpect(jsonPath("$.code").value(200));

        // The list returns the stored value, (T + 1) * 100, not whole units.
        list(above.getUsername()).andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].id").value(above.getId()))
                .andExpect(jsonPath("$.data.results[0].cumulativeTopUp").value((threshold + 1) * 100))
                .andExpect(jsonPath("$.data.results[0].highMark").value(0));
        list(at.getUsername()).andExpect(jsonPath("$.data.totalCount").value(1));
        list(below.getUsername()).andExpect(jsonPath("$.data.totalCount").value(0));
        list(notMember.getUsername()).andExpect(jsonPath("$.data.totalCount").value(0));
        // the list is rebuilt whole: earlier runs' rows are gone
        mvc.perform(post("/ball/player/high").header("token", token)).andExpect(jsonPath("$.data.totalCount").value(2));
    }

    @Test
    void aQueryFindingNobodyKeepsThePreviousList() throws Exception {
        BallPlayer kept = player(2, threshold);
        mvc.perform(get("/ball/player/high").header("token", token).param("cumulativeTopUp", String.valueOf(threshold)));

        // threshold * 10 is above every saved player, so the query finds nobody, reports 500 and
        // leaves the earlier list in place.
        mvc.perform(get("/ball/player/high").header("token", token).param("cumulativeTopUp", String.valueOf(threshold * 10)))
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("no player found"));
        list(kept.getUsername()).andExpect(jsonPath("$.data.totalCount").value(1));
    }

    @Test
    void getDelWhitelistsAndPostDelTakesBack() throws Exception {
        BallPlayer player = player(2, threshold);
        mvc.perform(get("/ball/player/high").header("token", token).param("cumulativeTopUp", String.valueOf(threshold)));

        // A GET on del sets highMark to 1, which whitelists the player.
        mvc.perform(get("/ball/player/high/del").header("token", token).param("id", String.valueOf(player.getId())))
                .andExpect(jsonPath("$.code").value(200));
        list(player.getUsername()).andExpect(jsonPath("$.data.results[0].highMark").value(1));
        // Filtering by highMark 0 now hides the player, and the database row carries the mark as
        // well.
        mvc.perform(post("/ball/player/high").header("token", token).param("username", player.getUsername())
                .param("highMark", "0")).andExpect(jsonPath("$.data.totalCount").value(0));
        assertThat(playerService.getById(player.getId()).getHighMark()).isEqualTo(1);

        // A POST on del clears the mark back to 0.
        mvc.perform(post("/ball/player/high/del").header("token", token).param("id", String.valueOf(player.getId())))
                .andExpect(jsonPath("$.code").value(200));
        list(player.getUsername()).andExpect(jsonPath("$.data.results[0].highMark").value(0));
        assertThat(playerService.getById(player.getId()).getHighMark()).isEqualTo(0);
    }
}
