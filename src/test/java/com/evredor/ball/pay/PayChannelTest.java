/*
 * Runs the program's payment channel code against the local gateway started by StandInHosts. One
 * test scans the pay service package for every PlayerPayService interface and class and checks
 * that each resolves to exactly one bean. The parameterized test saves, per channel, a payment row
 * whose address is that channel's gateway route. It then recharges 100 for one fresh player and
 * 999 for another, checking the gateway request, the answer and the stored order. The static
 * gateway from hosts() is shared with PayChannelApiSwitchTest; per case, payment() and player()
 * must come before recharge(), and order() after it.
 */
package com.evredor.ball.pay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.pay.IPlayerPayServiceTy;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceLL;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.test.web.servlet.MockMvc;

import standin.StandInHosts;

/**
 * Payment channels: every channel service is a bean of the running program, and a safe-box
 * recharge through each tested channel gets its pay link from the stand-in gateway and stores the
 * order holding it; a gateway refusal gives the channel's error answer and no order.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PayChannelTest {

    /**
     * One channel: its stand-in route, its payment row's pay type and callback path (which picks the
     * service in the safe-box recharge; null for the two channels that path does not reach).
     */
    record Channel(String name, String standIn, int payType, String callbackPath) {
        @Override
        public String toString() {
            // Lets the parameterized test name each case by the channel name alone.
            return name;
        }
    }

    static Stream<Channel> channels() {
        // Several channels share the ind route and differ only in pay type and callback path; LL
        // and Ty have no callback path, so recharge() calls their services directly.
        return Stream.of(
                new Channel("SUN", "sun", 18, "/pay/callback/34"),
                new Channel("TG", "tg", 17, "/pay/callback/32"),
                new Channel("Wakai", "waka", 60, "/pay/callback/116"),
                new Channel("VN", "vn", 73, "/pay/callback/140"),
                new Channel("LL", "ll", 80, null),
                new Channel("Ty", "ty", 62, null),
                new Channel("Wd", "wd", 88, "/pay/callback/170"),
                new Channel("Joy", "joy", 76, "/pay/callback/146"),
                new Channel("MP", "ind", 13, "/pay/callback/24"),
                new Channel("WEB", "ind", 11, "/pay/callback/20"),
                new Channel("TNZ", "ind", 8, "/pay/callback/14"),
                new Channel("XD", "ind", 12, "/pay/callback/22"),
                new Channel("IN", "ind", 2, "/pay/callback/2"),
                new Channel("IN3", "ind", 5, "/pay/callback/8"),
                new Channel("USDT", "usdt", 1, "/pay/callback/1"));
    }

    /**
     * Set once by hosts() and kept for the whole JVM, so every test class here sees the same
     * gateway and the same received() log.
     */
    private static StandInHosts hosts;

    /** The stand-in gateway, started once for the test run on a free port (and the two after it). */
    static synchronized StandInHosts hosts() throws Exception {
        // The start port is spread by process id so that parallel test JVMs rarely collide: pid
        // 12345 gives 12345 % 3000 = 345, times 3 is 1035, so it starts at 21035, then tries 21038
        // and so on. Ports step by three because the gateway takes three ports. The loop ends at
        // the first successful start; only IOException is retried, and anything else propagates.
        for (int port = 20000 + (int) (ProcessHandle.current().pid() % 3000) * 3; hosts == null; port += 3) {
            try {
                hosts = StandInHosts.start(port);
            } catch (IOException taken) {
                // try the next three ports
            }
        }
        return hosts;
    }

    @Autowired
    ApplicationContext context;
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
    IBallLoggerRechargeService rechargeService;
    @Autowired
    IPlayerPayServiceLL payServiceLL;
    @Autowired
    IPlayerPayServiceTy payServiceTy;

    final ObjectMapper json = new ObjectMapper();

    /** A payment row of the channel whose address is the stand-in's route. */
    BallPaymentManagement payment(Channel channel) throws Exception {
        // A fresh 1024-bit RSA key per row gives the row a parsable private key, its PKCS#8 bytes
        // Base64-encoded.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // nanoTime suffixes keep row names and payment keys distinct between cases; ustdCallback
        // is the callback path on a fixed local address.
        BallPaymentManagement payment = BallPaymentManagement.builder().name(channel.name() + System.nanoTime())
                .payType(channel.payType()).payTypeOnff(1).status(1).unhold(0).useType(0)
                .ustdServer("http://127.0.0.1:" + hosts().port() + "/pay/" + channel.standIn())
                .ustdCallback("http://127.0.0.1:8080" + channel.callbackPath()).ustdCallbackPath(channel.callbackPath())
                .merchantNo("M100").paymentCode("P1").goodsName("deposit").paymentKey("k" + System.nanoTime())
                .privateKey(Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded()))
                .returnUrl("http://127.0.0.1:8080/back").build();
        paymentService.save(payment);
        return payment;
    }

    BallPlayer player() {
        long now = System.nanoTime();
        // userId is nanoTime reduced below 100000000, so it has at most eight digits, while the
        // username carries the full nanoTime for uniqueness.
        BallPlayer player = BallPlayer.builder().username("pay" + now).userId(now % 100000000L).accountType(2).status(1)
                .superTree("_").vipRank(1).balance(0L).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    /**
     * A recharge of money through the channel as the program takes it: the player's safe-box
     * recharge for the channels it reaches, else the channel's own call. The answer as JSON.
     */
    JsonNode recharge(Channel channel, BallPlayer player, BallPaymentManagement payment, int money) throws Exception {
        // Channels with a callback path go through the HTTP safe-box endpoint as the logged-in
        // player: the token header comes from AuthPlayerService, and money is sent in whole units.
        if (channel.callbackPath() != null) {
            String token = authPlayerService.buildToken(player);
            return json.readTree(mvc.perform(post("/player/safe/recharge").header("token", token)
                    .param("money", "" + money).param("payId", "" + payment.getId()))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        }
        // Only LL and Ty reach this point: LL gets a SALL order number through its safe-box call,
        // and Ty a TY one through its plain pay call, which leaves a deposit order (see order()).
        BaseResponse answer = channel.name().equals("LL")
                ? payServiceLL.getPayUrlSafe(player, (double) money, "SALL" + System.nanoTime(), payment)
                : payServiceTy.getPayUrl(player, (double) money, "TY" + System.nanoTime(), payment);
        return json.valueToTree(answer);
    }

    /** Order number, amount and stored answer of the order the recharge left (Ty: a deposit order). */
    List<Object> order(Channel channel, BallPlayer player) {
        // Each row is [orderNo, money, payUrl], so both order kinds can be compared the same way.
        List<List<Object>> rows = new ArrayList<>();
        if (channel.name().equals("Ty")) {
            rechargeService.list(new QueryWrapper<BallLoggerRecharge>().eq("player_id", player.getId()))
                    .forEach(r -> rows.add(Arrays.asList(r.getOrderNo(), r.getMoney(), r.getPayUrl())));
        } else {
            safeRechargeService.list(new QueryWrapper<BallLoggerSafeRecharge>().eq("player_id", player.getId()))
                    .forEach(r -> rows.add(Arrays.asList(r.getOrderNo(), r.getMoney(), r.getPayUrl())));
        }
        // A recharge may leave at most one order for a fresh player; the method returns null when
        // none was left, as after a refusal.
        assertThat(rows).hasSizeLessThanOrEqualTo(1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    void everyChannelServiceIsABeanOfTheProgram() throws Exception {
        // Overriding isCandidateComponent to accept everything makes the scan return interfaces
        // and abstract classes, which the default check drops. The false argument turns off the
        // component-annotation filters, so only the regex below selects types.
        ClassPathScanningCandidateComponentProvider scan = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                return true;
            }
        };
        scan.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*\\.I?PlayerPayService\\w*")));
        List<String> interfaces = new ArrayList<>();
        List<String> services = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        for (BeanDefinition found : scan.findCandidateComponents("com.evredor.ball.service.pay")) {
            // The class is loaded so it can be told apart as an interface, an abstract class or a
            // concrete class, and so the context can be asked for beans of that type.
            Class<?> type = Class.forName(found.getBeanClassName());
            if (type.isInterface()) {
                interfaces.add(type.getName());
            } else if (!Modifier.isAbstract(type.getModifiers())) {
                services.add(type.getName());
            }
            // the program injects each channel by its interface: exactly one bean answers it
            if ((type.isInterface() || !Modifier.isAbstract(type.getModifiers())) && context.getBeanNamesForType(type).length != 1) {
                // Abstract classes are neither counted nor checked; any interface or concrete
                // class with zero or several matching beans lands here.
                unresolved.add(type.getName());
            }
        }
        // all the first commit's channel interfaces (82) and implementations (70), plus the generic
        // IPlayerPayService and the MP, WEB, TNZ, XD, IN, IN3 and USDT services written since
        assertThat(interfaces).hasSize(83).contains("com.evredor.ball.service.pay.IPlayerPayService3",
                "com.evredor.ball.service.pay.ken.fast.IPlayerPayServiceFAST2");
        assertThat(services).hasSize(77);
        // The first commit's older copy of the Watch interface: nothing implements or injects it
        // (PlayerPayServiceImplWatch implements the copy in ken.watch).
        assertThat(unresolved).containsExactly("com.evredor.ball.service.pay.ken.IPlayerPayServiceWatch");
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("channels")
    void rechargeGetsTheGatewaysLinkAndARefusalLeavesNoOrder(Channel channel) throws Exception {
        BallPaymentManagement payment = payment(channel);
        String route = "/pay/" + channel.standIn();
        // The request log is shared across all cases and test classes, so this case looks only
        // past this count.
        int before = hosts().received().size();

        BallPlayer player = player();
        JsonNode answer = recharge(channel, player, payment, 100);
        // Only the requests made since before, i.e. by this case's first recharge.
        List<Map<String, Object>> sent = hosts().received().subList(before, hosts().received().size());
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).get("path")).isEqualTo(route);
        // The order number the channel sent to the gateway, read from the recorded request, is the
        // one that both the link and the stored order must carry.
        String orderNo = ((Map<?, ?>) sent.get(0).get("sent")).get("order").toString();
        assertThat(answer.get("code").asInt()).as(answer.toString()).isEqualTo(200);
        String link = answer.get("data").get("UrlAddress").asText();
        // The link must name this order and an amount of 100; startsWith leaves room for further
        // parameters after it.
        assertThat(link).startsWith("http://127.0.0.1:" + hosts().port() + "/paypage?order=" + orderNo + "&amount=100");
        List<Object> order = order(channel, player);
        // The stored order holds that order number and 100 in hundredths, i.e. 10000.
        assertThat(order.subList(0, 2)).containsExactly(orderNo, 10000L);
        assertThat(((Map<?, ?>) order.get(2)).get("UrlAddress")).isEqualTo(link);

        // 999 gets the gateway's refusal: the channel's error answer, no link and no order.
        BallPlayer refused = player();
        JsonNode failed = recharge(channel, refused, payment, 999);
        // before + 2 means one request for the accepted recharge and one for the refused one, so
        // the refusal did reach the gateway.
        assertThat(hosts().received()).hasSize(before + 2);
        // Code 103 with a rechargeUrlError entry is the answer every channel must give when the
        // gateway refuses.
        assertThat(failed.get("code").asInt()).as(failed.toString()).isEqualTo(103);
        assertThat(failed.get("data").get(0).get("key").asText()).isEqualTo("rechargeUrlError");
        assertThat(order(channel, refused)).isNull();
    }
}
