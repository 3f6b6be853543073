/*
 * Exercises the player-facing safe endpoints: reading the config and account, transferring to a
 * player lower in the same tree, moving money to the main balance, and the refusals that leave
 * every amount unchanged. player() creates each player with a main balance of 1000, the pay
 * password pay123 and, if asked, a safe amount; as() signs each request in as a given player.
 * Before each test, a pay type 30 channel with rate 1 is saved, because the transfer credit is
 * booked under it. Amounts are sent in decimal units and checked in hundredths.
 */
package com.evredor.ball.safe;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.service.safe.IBallSafeConfigService;
import com.evredor.ball.utils.PasswordUtil;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The player's safe: its config and account, transfers to another player and moves to the main
 * balance, with the logs that show each step.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerSafeTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallSafeConfigService safeConfigService;
    @Autowired
    IBallPaymentManagementService paymentService;

    @BeforeEach
    void transferChannel() {
        // the channel (pay type 30) a safe transfer books the credit under; the newest comes first
        paymentService.save(BallPaymentManagement.builder().name("transfer" + System.nanoTime()).payType(30)
                .useType(0).unhold(0).status(1).sort((int) (System.currentTimeMillis() / 1000)).rate("1")
                .minMax("1-100000").build());
    }

    /**
     * vipRank counts the superTree parts: "_".split("_") is empty, so max(1, 0) gives 1, while
     * "_7_" splits into an empty string and "7" (the trailing empty part is dropped), giving 2.
     */
    private BallPlayer player(String superTree, long safeMoney) throws Exception {
        BallPlayer player = BallPlayer.builder().username("ps" + System.nanoTime()).accountType(2).status(1)
                .superTree(superTree).vipRank(Math.max(1, superTree.split("_").length)).balance(1000L)
                .payPassword(PasswordUtil.genPasswordMd5("pay123")).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        // A safe amount of zero skips the edit, so that player has no safe row set up here.
        if (safeMoney > 0) {
            playerSafeService.edit(BallPlayerSafe.builder().playerId(player.getId()).money(safeMoney).build());
        }
        return player;
    }

    /**
     * Builds a new token on every call, so requests can switch between players freely.
     */
    private MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, BallPlayer player) {
        return request.header("token", authPlayerService.buildToken(player));
    }

    @Test
    void confAndInfoShowTheConfigAndTheAccount() throws Exception {
        BallPlayer player = player("_", 2500);
        String symbol = "S" + System.nanoTime() % 1000;
        BallSafeConfig config = BallSafeConfig.builder().symbol(symbol).odds(new ArrayList<>()).build();
        // The edit targets the single existing config row by its id; the empty odds list sets no
        // tiers.
        config.setId(safeConfigService.findOne().getId());
        safeConfigService.edit(config);
        // conf returns the symbol just stored and a rate that is not empty.
        mvc.perform(as(get("/player/safe/conf"), player))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.rate").isNotEmpty())
                .andExpect(jsonPath("$.data.symbol").value(symbol));
        mvc.perform(as(get("/player/safe/info"), player))
                .andExpect(jsonPath("$.data.playerName").value(player.getUsername()))
                .andExpect(jsonPath("$.data.money").value(2500)).andExpect(jsonPath("$.data.symbol").value(symbol));
    }

    @Test
    void transferAndToBalanceMoveTheMoneyAndLogEachStep() throws Exception {
        BallPlayer sender = player("_", 50000);
        // Putting the sender's id in the aim's superTree places the aim directly under the sender,
        // which transfers require.
        BallPlayer aim = player("_" + sender.getId() + "_", 0);

        // Sends 200, taken from the safe as 20000 hundredths.
        mvc.perform(as(post("/player/safe/transfer"), sender).param("aimName", aim.getUsername())
                        .param("money", "200").param("payPwd", "pay123"))
                .andExpect(jsonPath("$.code").value(200));
        // The transfer lands in the aim's main balance: 1000 + 20000.
        assertThat(playerService.getById(aim.getId()).getBalance()).isEqualTo(1000L + 20000L);
        mvc.perform(as(post("/player/safe/transferLog"), sender))
                .andExpect(jsonPath("$.data.results[0].aimName").value(aim.getUsername()))
                .andExpect(jsonPath("$.data.results[0].money").value(20000));

        // Moves 100 (10000 hundredths) from the sender's own safe to the sender's main balance.
        mvc.perform(as(post("/player/safe/toBalance"), sender).param("money", "100").param("payPwd", "pay123"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(playerService.getById(sender.getId()).getBalance()).isEqualTo(1000L + 10000L);
        // 50000 − 20000 − 10000 = 20000 left in the safe.
        mvc.perform(as(get("/player/safe/info"), sender)).andExpect(jsonPath("$.data.money").value(20000));

        // Exactly two log rows, newest first: the move to the balance (type 4, 30000 to 20000),
        // then the transfer (type 2, 50000 to 30000) with the aim's username as its remark.
        mvc.perform(as(post("/player/safe/changeLog"), sender))
                .andExpect(jsonPath("$.data.results.length()").value(2))
                .andExpect(jsonPath("$.data.results[0].changeType").value(4))
                .andExpect(jsonPath("$.data.results[0].initMoney").value(30000))
                .andExpect(jsonPath("$.data.results[0].dnedMoney").value(20000))
                .andExpect(jsonPath("$.data.results[1].changeType").value(2))
                .andExpect(jsonPath("$.data.results[1].remark").value(aim.getUsername()))
                .andExpect(jsonPath("$.data.results[1].initMoney").value(50000))
                .andExpect(jsonPath("$.data.results[1].dnedMoney").value(30000));
    }

    @Test
    void transfersOverTheSafeOrOutsideTheLineAreRefused() throws Exception {
        // 5000 hundredths means that any amount above 50 exceeds this safe.
        BallPlayer sender = player("_", 5000);
        BallPlayer aim = player("_" + sender.getId() + "_", 0);
        // The stranger's superTree does not contain the sender, so a transfer to them is outside
        // the sender's line.
        BallPlayer stranger = player("_", 0);

        // An unknown aim name is refused with code 103 and key usernameNotExist.
        mvc.perform(as(post("/player/safe/transfer"), sender).param("aimName", "nobody" + System.nanoTime())
                        .param("money", "10").param("payPwd", "pay123"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("usernameNotExist"));
        // With a valid aim, a wrong pay password is refused with key payPwdError.
        mvc.perform(as(post("/player/safe/transfer"), sender).param("aimName", aim.getUsername())
                        .param("money", "10").param("payPwd", "wrong"))
                .andExpect(jsonPath("$.data[0].key").value("payPwdError"));
        // A correct password but an aim outside the sender's tree is refused with key onlyToSub.
        mvc.perform(as(post("/player/safe/transfer"), sender).param("aimName", stranger.getUsername())
                        .param("money", "10").param("payPwd", "pay123"))
                .andExpect(jsonPath("$.data[0].key").value("onlyToSub"));
        // 50.01 becomes 5001 hundredths, one more than the safe's 5000.
        mvc.perform(as(post("/player/safe/transfer"), sender).param("aimName", aim.getUsername())
                        .param("money", "50.01").param("payPwd", "pay123"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("balanceNotEnough"));
        // The move to the main balance uses the same check and key.
        mvc.perform(as(post("/player/safe/toBalance"), sender).param("money", "50.01").param("payPwd", "pay123"))
                .andExpect(jsonPath("$.data[0].key").value("balanceNotEnough"));
        // An empty pay password is reported against the payPwd field with key payPwdIsEmpty.
        mvc.perform(as(post("/player/safe/transfer"), sender).param("aimName", aim.getUsername())
                        .param("money", "10").param("payPwd", ""))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].field").value("payPwd"))
                .andExpect(jsonPath("$.data[0].key").value("payPwdIsEmpty"));
        // A recharge without money is reported against the money field with key moneyIsEmpty,
        // whatever the payId.
        mvc.perform(as(post("/player/safe/recharge"), sender).param("payId", "1"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].field").value("money"))
                .andExpect(jsonPath("$.data[0].key").value("moneyIsEmpty"));

        // After all the refusals the safe still holds 5000, and both main balances below are still
        // the starting 1000.
        mvc.perform(as(get("/player/safe/info"), sender)).andExpect(jsonPath("$.data.money").value(5000));
        assertThat(playerService.getById(aim.getId()).getBalance()).isEqualTo(1000L);
        assertThat(playerService.getById(sender.getId()).getBalance()).isEqualTo(1000L);
    }
}
