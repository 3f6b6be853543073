/*
 * Boots the application and calls /player/safe/info with player tokens to check how the player
 * interceptors answer. player() saves a fresh player with a given status and gameFinishOn flag,
 * and buildToken makes the token sent in the header. gameFinish rewrites the game-finish fields of
 * the shared system config row, with one band in gameFinishConf, and the @AfterEach hook always
 * switches it back off so a test that leaves it on does not stop players in the next test. The
 * codes checked are 200 for a pass, 402 for an unknown token, 403 for a disabled player and 406
 * for a game-finish stop.
 */
package com.evredor.ball.interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.player.AuthPlayerService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A player's token resolves to the player through getCurrentUser, and PlayerFinishInterceptor
 * stops a player inside a configured band while the game-finish switch is on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerAuthTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBasePlayerService basePlayerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    IBallSystemConfigService systemConfigService;

    /**
     * Status 1 gives a player who passes and 2 a disabled one; the balance of 50000 is in
     * hundredths, 500.00, which puts it inside the configured band. createdAt is set by hand
     * before save.
     */
    private BallPlayer player(int status, int gameFinishOn) {
        BallPlayer player = BallPlayer.builder().username("p" + System.nanoTime()).accountType(2).status(status)
                .superTree("_").balance(50000L).gameFinishOn(gameFinishOn).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    private void gameFinish(int on) {
        BallSystemConfig config = systemConfigService.getSystemConfig();
        // accountMove, finishMove and gameFinishPlayer are set to 0 so only the game-finish rule
        // can stop the request; the band has min 0, max 10000, rate 10 and fixed 5, and the
        // message is echoed back in data.msg.
        systemConfigService.edit(BallSystemConfig.builder().id(config.getId()).gameFinish(on).accountMove(0).finishMove(0)
                .gameFinishPlayer(0).gameFinishModel(0).gameFinishMsg("finish first").gameFinishTime2("2099-01-01 00:00:00")
                .gameFinishConf("[{\"min\":0,\"max\":10000,\"rate\":10,\"fixed\":5}]").build());
    }

    @AfterEach
    void off() {
        // The config row is shared through the database, so the switch is reset after every test,
        // including one that fails partway.
        gameFinish(0);
    }

    @Test
    void tokenResolvesToItsPlayerOnly() throws Exception {
        BallPlayer player = player(1, 0);
        String token = authPlayerService.buildToken(player);
        mvc.perform(get("/player/safe/info").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.playerId").value(player.getId()));
        // One extra character makes the token unknown, which gives 402 and not 200.
        mvc.perform(get("/player/safe/info").header("token", token + "x")).andExpect(jsonPath("$.code").value(402));

        // A disabled player's token is still built and accepted as a token, but the request gets
        // 403, so the status is checked after the token resolves.
        BallPlayer disabled = player(2, 0);
        mvc.perform(get("/player/safe/info").header("token", authPlayerService.buildToken(disabled)))
                .andExpect(jsonPath("$.code").value(403));
    }

    @Test
    void gameFinishStopsPlayersInsideABandWhileSwitchedOn() throws Exception {
        BallPlayer player = player(1, 1);
        String token = authPlayerService.buildToken(player);
        // The switch is turned on after the token is built, so the check runs on each request and
        // not when the token is made.
        gameFinish(1);
        // 500.00 in a 0-10000 band: the required turnover is 10% of it plus 5, that is 55.00
        mvc.perform(get("/player/safe/info").header("token", token))
                .andExpect(jsonPath("$.code").value(406)).andExpect(jsonPath("$.data.needMoney").value(5500))
                .andExpect(jsonPath("$.data.msg").value("finish first"));
        gameFinish(0);
        // The same token passes again as soon as the switch is off.
        mvc.perform(get("/player/safe/info").header("token", token)).andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void accountMoveInModelOneWithoutACutoffDateLetsThePlayerThrough() throws Exception {
        BallPlayer player = player(1, 0);
        // Marks the player with accountMoveOn 1 through editAndClearCache, the second argument
        // being the saved player to change.
        basePlayerService.editAndClearCache(BallPlayer.builder().accountMoveOn(1).build(), player);
        BallSystemConfig config = systemConfigService.getSystemConfig();
        // accountMove is on in model 1 while accountTime3 is empty; the expected 200 shows that an
        // empty cutoff does not stop the player.
        systemConfigService.edit(BallSystemConfig.builder().id(config.getId()).gameFinish(0).accountMove(1).finishMove(0)
                .gameFinishPlayer(0).gameFinishModel(1).accountTime3("").build());
        mvc.perform(get("/player/safe/info").header("token", authPlayerService.buildToken(player)))
                .andExpect(jsonPath("$.code").value(200));
    }
}
