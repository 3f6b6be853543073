/*
 * Walks one player's safe recharge end to end: picking the channel, getting the pay link, an admin
 * callback that credits the order, and the player's views of the result. A USDT payment row is
 * saved with ustdServer pointing at a StandInHosts gateway on a free local port. The gateway only
 * needs to answer while the pay link is being made, and it is stopped as soon as that is done. The
 * order then stays at status 1 until the admin reback credits it, after which the balance, the
 * recharge log and the change log all show 12000 hundredths.
 */
package com.evredor.ball.safe;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.utils.RedisUtil;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import standin.StandInHosts;

/**
 * A safe recharge from the channel list to the credited balance, the USDT channel's row pointing
 * at the stand-in gateway.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerSafeRechargeTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    IBallPaymentManagementService paymentService;
    @Autowired
    IBallLoggerSafeRechargeService safeRechargeService;
    @Autowired
    BallAdminService adminService;
    @Autowired
    RedisUtil redisUtil;

    /**
     * Starting port is 23000 plus three times the pid modulo 3000 (pid 12345 gives 23000 + 345 × 3
     * = 24035). Separate test processes therefore tend to start apart, and each failed attempt
     * moves three ports on.
     */
    static StandInHosts gateway() throws Exception {
        for (int port = 23000 + (int) (ProcessHandle.current().pid() % 3000) * 3; ; port += 3) {
            try {
                return StandInHosts.start(port);
            } catch (IOException taken) {
                // try the next three ports
            }
        }
    }

    @Test
    void rechargeGivesThePayLinkAndTheCreditedOrderShowsInTheSafe() throws Exception {
        // Started before the payment row is built, because the row's server address needs the
        // gateway's port.
        StandInHosts gateway = gateway();
        BallPlayer player = BallPlayer.builder().username("sr" + System.nanoTime()).accountType(2).status(1)
                .superTree("_").vipRank(1).balance(0L).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        // The player token comes straight from the auth service, with no login request.
        String token = authPlayerService.buildToken(player);
        // the newest USDT row comes first (highest sort)
        BallPaymentManagement usdt = BallPaymentManagement.builder().name("USDT" + System.nanoTime()).payType(1)
                .useType(0).unhold(0).status(1).sort((int) (System.currentTimeMillis() / 1000)).rate("1")
                .minMax("10-5000").currencySymbol("USDT").ustdCallbackPath("/pay/callback/1")
                .ustdServer("http://127.0.0.1:" + gateway.port() + "/pay/usdt").build();
        paymentService.save(usdt);

        // The single-channel endpoint returns this new row; unhold 0 comes back with the unholdMsg
        // value "invalid".
        mvc.perform(get("/player/safe/recharge_pre").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.id").value(usdt.getId()))
                .andExpect(jsonPath("$.data.unholdMsg").value("invalid"));
        mvc.perform(get("/player/safe/recharge_pre_mult").header("token", token))
                .andExpect(jsonPath("$.data[0].id").value(usdt.getId()));

        // 9 is below the row's minimum of 10 and is refused with code 103.
        mvc.perform(post("/player/safe/recharge").header("token", token).param("money", "9").param("payId", "" + usdt.getId()))
                .andExpect(jsonPath("$.code").value(103));
        // 120 is inside the range; the pay link returned points at the gateway's host and port.
        mvc.perform(post("/player/safe/recharge").header("token", token).param("money", "120").param("payId", "" + usdt.getId()))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.UrlAddress").value(org.hamcrest.Matchers.startsWith("http://127.0.0.1:" + gateway.port())));
        // Nothing after this point contacts the gateway; crediting happens only through the admin
        // reback.
        gateway.stop();

        // Exactly one order exists, still at status 1, holding 120 × 100 = 12000.
        mvc.perform(post("/player/safe/rechargeLog").header("token", token))
                .andExpect(jsonPath("$.data.results.length()").value(1))
                .andExpect(jsonPath("$.data.results[0].status").value(1))
                .andExpect(jsonPath("$.data.results[0].money").value(12000));
        // Reads the first page with a page size of 1 to get the order's id for the reback body.
        BallLoggerSafeRecharge order = safeRechargeService.search(player, new BallLoggerSafeRecharge(), 1, 1).getResults().get(0);
        assertThat(order.getOrderNo()).startsWith("USSA");

        // An admin is signed in the same way as in AdminSafeTest, by writing its id to Redis under
        // a new token.
        BallAdmin admin = BallAdmin.builder().username("sra" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        String adminToken = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + adminToken, String.valueOf(admin.getId()), 600L);
        // The reback credits the order with a moneyParam of 120, the same amount the player asked
        // for.
        mvc.perform(post("/ball/safe/recharge/reback").header("token", adminToken).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + order.getId() + ",\"moneyParam\":\"120\"}"))
                .andExpect(jsonPath("$.code").value(200));

        // Money and totalRecharge both become 12000, starting from an empty safe.
        mvc.perform(get("/player/safe/info").header("token", token))
                .andExpect(jsonPath("$.data.money").value(12000)).andExpect(jsonPath("$.data.totalRecharge").value(12000));
        // The same order now shows status 3, with 12000 as the credited moneySys.
        mvc.perform(post("/player/safe/rechargeLog").header("token", token))
                .andExpect(jsonPath("$.data.results[0].status").value(3))
                .andExpect(jsonPath("$.data.results[0].moneySys").value(12000));
        // The credit is logged as change type 1, with a change of 12000 and an ending amount of
        // 12000.
        mvc.perform(post("/player/safe/changeLog").header("token", token))
                .andExpect(jsonPath("$.data.results[0].changeType").value(1))
                .andExpect(jsonPath("$.data.results[0].changeMoney").value(12000))
                .andExpect(jsonPath("$.data.results[0].dnedMoney").value(12000));
    }
}
