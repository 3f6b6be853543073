/*
 * Checks that, with some.api-switch set to 1, a 100 safe-box recharge through every channel except
 * Ty answers with a link without sending any request to the shared StandInHosts gateway, and
 * stores exactly one order holding that link. Each case saves its own payment row and player,
 * counts the gateway's received requests, makes the recharge, then compares the request count, the
 * answer and the stored order.
 */
package com.evredor.ball.pay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceLL;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * With the api switch set, a safe-box recharge takes the test-recharge path: it answers a test
 * link and stores the order holding it without asking the gateway.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "some.api-switch=1")
@AutoConfigureMockMvc
class PayChannelApiSwitchTest {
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
    IPlayerPayServiceLL payServiceLL;

    final ObjectMapper json = new ObjectMapper();

    /** The channels with a safe-box recharge (Ty has none). */
    static Stream<PayChannelTest.Channel> channels() {
        // Reuses PayChannelTest's channel table, so a channel added there is tested here too
        // unless it is named Ty.
        return PayChannelTest.channels().filter(channel -> !channel.name().equals("Ty"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("channels")
    void testRechargeAnswersWithoutTheGateway(PayChannelTest.Channel channel) throws Exception {
        // The row's address is the channel's route on the shared gateway, so a request sent in
        // spite of the switch would show up in received(); the nanoTime suffix keeps row names
        // distinct between cases and runs.
        BallPaymentManagement payment = BallPaymentManagement.builder().name(channel.name() + System.nanoTime())
                .payType(channel.payType()).status(1).unhold(0).ustdCallbackPath(channel.callbackPath())
                .ustdServer("http://127.0.0.1:" + PayChannelTest.hosts().port() + "/pay/" + channel.standIn()).build();
        paymentService.save(payment);
        BallPlayer player = BallPlayer.builder().username("paysw" + System.nanoTime()).userId(1L).accountType(2).status(1)
                .superTree("_").vipRank(1).build();
        playerService.save(player);
        // The gateway and its log are shared by every test in the run, so only growth past this
        // count belongs to this case.
        int before = PayChannelTest.hosts().received().size();

        // A null callback path means the safe-box endpoint does not reach the channel (here only
        // LL, Ty being filtered out), so LL's service is called directly with a SALL-prefixed
        // order number and its answer is turned into JSON.
        JsonNode answer = channel.callbackPath() == null
                ? json.valueToTree(payServiceLL.getPayUrlSafe(player, 100.0, "SALL" + System.nanoTime(), payment))
                : json.readTree(mvc.perform(post("/player/safe/recharge").header("token", authPlayerService.buildToken(player))
                        .param("money", "100").param("payId", "" + payment.getId()))
                        .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));

        // An unchanged size shows the answer was built without any gateway request.
        assertThat(PayChannelTest.hosts().received()).hasSize(before);
        assertThat(answer.get("code").asInt()).as(answer.toString()).isEqualTo(200);
        String link = answer.get("data").get("UrlAddress").asText();
        List<BallLoggerSafeRecharge> orders = safeRechargeService.list(new QueryWrapper<BallLoggerSafeRecharge>()
                .eq("player_id", player.getId()));
        assertThat(orders).hasSize(1);
        // Money is stored in hundredths: the 100 sent becomes 10000.
        assertThat(orders.get(0).getMoney()).isEqualTo(10000L);
        // The stored pay URL map must hold the very link the player was given.
        assertThat(orders.get(0).getPayUrl().get("UrlAddress")).isEqualTo(link);
        // The channels' test path names the order in its link; the USDT path answers a fixed one.
        if (!channel.name().equals("USDT")) {
            assertThat(link).contains("PlatformOrder=" + orders.get(0).getOrderNo());
        }
    }
}
