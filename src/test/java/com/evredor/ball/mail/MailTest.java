package com.evredor.ball.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerMail;
import com.evredor.ball.bean.dao.BallMailConfig;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerInvalidMail;
import com.evredor.ball.bean.dto.req.player.PlayerEmailChangePwdRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.mail.IBallLoggerMailService;
import com.evredor.ball.service.mail.IBallMailConfigService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.player.IBallPlayerInvalidMailService;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.net.BindException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import standin.StandInHosts;

/**
 * Mail codes: the player sends, checks and uses them (the stand-in mail service receives the
 * mails), and the admin keeps the mail config, the codes, the mail log and the invalid list.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class MailTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallMailConfigService mailConfigService;
    @Autowired
    IMailService mailService;
    @Autowired
    IBallLoggerMailService loggerMailService;
    @Autowired
    IBallPlayerInvalidMailService invalidMailService;
    @Autowired
    RedisUtil redisUtil;

    /** The stand-in mail service: the DirectMail API over HTTPS and an SMTP server. */
    static StandInHosts mail;
    static final Pattern CODE = Pattern.compile("code is (\\d+)");

    String adminToken;

    @BeforeAll
    static void mailService() throws Exception {
        for (int port = 28330; mail == null; port += 3) {
            try {
                mail = StandInHosts.start(port);
            } catch (BindException taken) {
                // try the next three ports
            }
        }
        // the DirectMail client checks the stand-in's certificate against the default trust store
        System.setProperty("javax.net.ssl.trustStore", mail.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopMail() {
        mail.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @BeforeEach
    void setUp() {
        config(BallMailConfig.builder().apiType(1).validEmail(0).build());
        BallAdmin admin = BallAdmin.builder().username("mailadmin" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        adminToken = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + adminToken, String.valueOf(admin.getId()), 600L);
    }

    /** The mail config pointed at the stand-in, with the given changes. */
    private void config(BallMailConfig change) {
        BallMailConfig c = BallMailConfig.builder().id(mailConfigService.getApiConfig().getId())
                .apiType(1).subject("Your code").text("Your code is {0}.")
                .appid("ak").secret("sk").regionId("cn-hangzhou").endPoint("127.0.0.1:" + mail.httpsPort())
                .accountName("noreply@mail.test")
                .txHost("127.0.0.1").txPort(String.valueOf(mail.port() + 1)).txSender("sender@mail.test")
                .txSendPwd("pw").txSenderName("Ball").txSubject("Your code")
                .unhold(0).dayMax(10).minInterval(5).useOnce(1).validEmail(0)
                .secretKey("vk").validUrl("http://127.0.0.1:" + mail.port() + "/validate").build();
        if (change.getApiType() != null) c.setApiType(change.getApiType());
        if (change.getValidEmail() != null) c.setValidEmail(change.getValidEmail());
        if (change.getUnhold() != null) c.setUnhold(change.getUnhold());
        if (change.getDayMax() != null) c.setDayMax(change.getDayMax());
        if (change.getTxPort() != null) c.setTxPort(change.getTxPort());
        mailConfigService.edit(c);
    }

    private BallPlayer player(String email) {
        BallPlayer player = BallPlayer.builder().username("m" + System.nanoTime()).accountType(2).status(1)
                .superTree("_").email(email).password(PasswordUtil.genPasswordMd5("oldpass1")).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    private static String address() {
        return "u" + System.nanoTime() + "@mail.test";
    }

    /** The mails the stand-in received for this address (what it was asked to send). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> sentTo(String email) {
        return mail.received().stream().map(r -> (Map<String, Object>) r.get("sent"))
                .filter(s -> s != null && (email.equals(s.get("to")) || List.of(email).equals(s.get("to")))).toList();
    }

    /** The code in the one mail sent to this address. */
    private static String mailedCode(String email) {
        List<Map<String, Object>> sent = sentTo(email);
        assertThat(sent).hasSize(1);
        Matcher m = CODE.matcher(String.valueOf(sent.get(0).get("text")));
        assertThat(m.find()).isTrue();
        return m.group(1);
    }

    @Test
    void playerCodeReachesTheMailServiceAndTheLog() throws Exception {
        String email = address();
        BallPlayer player = player(email);
        String token = authPlayerService.buildToken(player);
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.hasSend").value(0));
        String code = mailedCode(email);
        assertThat(redisUtil.get("ball_player_mail_code:" + player.getId())).isEqualTo(code);
        // the code lives minInterval (5) minutes
        assertThat(redisUtil.getExpire("ball_player_mail_code:" + player.getId())).isBetween(240L, 300L);
        BallLoggerMail log = loggerMailService.getOne(new QueryWrapper<BallLoggerMail>().eq("email", email));
        assertThat(log.getStatus()).isEqualTo(1);
        assertThat(log.getMailName()).isEqualTo("ali");
        assertThat(log.getPlayerName()).isEqualTo(player.getUsername());
        assertThat(log.getRequest()).contains(code);

        // while the code lives it is not sent again
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.hasSend").value(1));
        assertThat(sentTo(email)).hasSize(1);

        BallPlayer noMail = player(null);
        mvc.perform(get("/player/mail/code").header("token", authPlayerService.buildToken(noMail)))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailNotExists"));
    }

    @Test
    void sendingIsRefusedWhenSwitchedOffOrOverTheDayLimit() throws Exception {
        String email = address();
        BallPlayer player = player(email);
        String token = authPlayerService.buildToken(player);
        mailConfigService.edit(BallMailConfig.builder().id(mailConfigService.getApiConfig().getId())
                .unhold(1).unholdMessage("mail is off").build());
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(107)).andExpect(jsonPath("$.msg").value("mail is off"));

        config(BallMailConfig.builder().dayMax(1).build());
        mvc.perform(get("/player/mail/code").header("token", token)).andExpect(jsonPath("$.data.hasSend").value(0));
        redisUtil.del("ball_player_mail_code:" + player.getId());
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("maxDaySms"));
        assertThat(sentTo(email)).hasSize(1);
    }

    @Test
    void smtpMailCarriesTheStoredCode() throws Exception {
        String email = address();
        BallPlayer player = player(email);
        String token = authPlayerService.buildToken(player);
        // no SMTP server at port 1: the failure is logged and no code is kept
        config(BallMailConfig.builder().apiType(2).txPort("1").build());
        mvc.perform(get("/player/mail/code").header("token", token)).andExpect(jsonPath("$.code").value(107));
        assertThat(redisUtil.get("ball_player_mail_code:" + player.getId())).isNull();
        assertThat(loggerMailService.getOne(new QueryWrapper<BallLoggerMail>().eq("email", email)).getStatus()).isEqualTo(0);

        config(BallMailConfig.builder().apiType(2).build());
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.hasSend").value(0));
        String code = mailedCode(email);
        Map<String, Object> sent = sentTo(email).get(0);
        assertThat(sent.get("user")).isEqualTo("sender@mail.test");
        assertThat(sent.get("subject")).isEqualTo("Your code");
        assertThat(redisUtil.get("ball_player_mail_code:" + player.getId())).isEqualTo(code);
        BallLoggerMail log = loggerMailService.getOne(new QueryWrapper<BallLoggerMail>().eq("email", email).eq("status", 1));
        assertThat(log.getMailName()).isEqualTo("tx");
        assertThat(log.getStatus()).isEqualTo(1);
    }

    @Test
    void registeringAddressGetsACode() throws Exception {
        String email = address();
        String username = "reg" + System.nanoTime();
        mvc.perform(get("/player/mail/code/reg").param("email", email).param("username", username))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.hasSend").value(0));
        String code = mailedCode(email);
        assertThat(redisUtil.get("ball_player_mail_code:" + (long) email.hashCode())).isEqualTo(code);
        assertThat(loggerMailService.getOne(new QueryWrapper<BallLoggerMail>().eq("email", email)).getPlayerName())
                .isEqualTo(username);
        mvc.perform(get("/player/mail/code/reg").param("email", "not-an-address").param("username", username))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailNotValid"));
    }

    @Test
    void bindSetsTheMailWithTheSentCodeOnly() throws Exception {
        BallPlayer player = player(null);
        String token = authPlayerService.buildToken(player);
        BallPlayer other = player(address());
        mvc.perform(post("/player/mail/code").header("token", token).param("email", other.getEmail()))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(post("/player/mail/bind").header("token", token).param("email", other.getEmail()).param("code", mailedCode(other.getEmail())))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailExsit"));
        redisUtil.del("ball_player_mail_code:" + player.getId());
        String email = address();
        mvc.perform(post("/player/mail/code").header("token", token).param("email", email))
                .andExpect(jsonPath("$.code").value(200));
        String code = mailedCode(email);

        mvc.perform(post("/player/mail/bind").header("token", token).param("email", email).param("code", code + "9"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("phoneCodeError"));
        mvc.perform(post("/player/mail/bind").header("token", token).param("email", "not-a-mail").param("code", code))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailNotValid"));
        // the code went to email, so it binds no other address
        mvc.perform(post("/player/mail/bind").header("token", token).param("email", address()).param("code", code))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("phoneCodeError"));
        assertThat(playerService.getById(player.getId()).getEmail()).isNull();

        mvc.perform(post("/player/mail/bind").header("token", token).param("email", email).param("code", code))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(playerService.getById(player.getId()).getEmail()).isEqualTo(email);

        // with a bound address, the code sent to it changes it; the change note stays with this answer
        String changed = address();
        mvc.perform(post("/player/mail/bind").header("token", token).param("email", changed).param("code", code))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(playerService.getById(player.getId()).getEmail()).isEqualTo(changed);
        assertThat(BaseResponse.SUCCESS.getRemark()).isNull();
    }

    @Test
    void changePasswordByMailTakesOnlyALiveRightCode() throws Exception {
        String email = address();
        BallPlayer player = player(email);
        mvc.perform(post("/player/mail/change_pwd").param("username", player.getUsername()).param("email", address()))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailNotMatchPhone"));
        mvc.perform(post("/player/mail/change_pwd").param("username", player.getUsername()).param("email", email))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.hasSend").value(0));
        String code = mailedCode(email);
        String oldPassword = PasswordUtil.genPasswordMd5("oldpass1");

        assertThat(mailService.emailChangePwd(change(player, code + "9")).getCode()).isEqualTo(103);
        assertThat(playerService.getById(player.getId()).getPassword()).isEqualTo(oldPassword);

        assertThat(mailService.emailChangePwd(change(player, code)).getCode()).isEqualTo(200);
        assertThat(playerService.getById(player.getId()).getPassword()).isEqualTo(PasswordUtil.genPasswordMd5("newpass1"));
        // the code is used once; an expired code is refused the same way
        assertThat(mailService.emailChangePwd(change(player, code)).getData().toString()).contains("phoneCodeTimeout");
    }

    private static PlayerEmailChangePwdRequest change(BallPlayer player, String code) {
        PlayerEmailChangePwdRequest request = new PlayerEmailChangePwdRequest();
        request.setUsername(player.getUsername());
        request.setCode(code);
        request.setNewPwd("newpass1");
        request.setTwicePwd("newpass1");
        return request;
    }

    @Test
    void adminEditsTheConfigAndReadsItBack() throws Exception {
        BallMailConfig current = mailConfigService.getApiConfig();
        String subject = "Subject " + System.nanoTime();
        mvc.perform(post("/ball/mail/config").header("token", adminToken).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + current.getId() + ",\"subject\":\"" + subject + "\",\"text\":\"no code\"}"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("e4"));
        mvc.perform(post("/ball/mail/config").header("token", adminToken).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + current.getId() + ",\"subject\":\"" + subject + "\",\"text\":\"Your code is {0}!\",\"dayMax\":7}"))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/ball/mail/config").header("token", adminToken))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.subject").value(subject))
                .andExpect(jsonPath("$.data.text").value("Your code is {0}!")).andExpect(jsonPath("$.data.dayMax").value(7))
                .andExpect(jsonPath("$.data.endPoint").value(current.getEndPoint()));
    }

    @Test
    void adminReadsThePlayersCodeAndTheMailLog() throws Exception {
        String email = address();
        BallPlayer player = player(email);
        mvc.perform(get("/player/mail/code").header("token", authPlayerService.buildToken(player)))
                .andExpect(jsonPath("$.code").value(200));
        String code = mailedCode(email);

        mvc.perform(get("/ball/mail/code").header("token", adminToken).param("username", player.getUsername()))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0]").value(org.hamcrest.Matchers.containsString("code=" + code)));
        mvc.perform(post("/ball/mail/log").header("token", adminToken).param("email", email))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].playerName").value(player.getUsername()))
                .andExpect(jsonPath("$.data.results[0].status").value(1));
    }

    @Test
    void anAddressTheCheckCallsInvalidIsRefusedAndListed() throws Exception {
        config(BallMailConfig.builder().validEmail(1).build());
        // the stand-in check calls addresses under the reserved name .invalid invalid
        String bad = "u" + System.nanoTime() + "@mail.invalid";
        String token = authPlayerService.buildToken(player(bad));
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailInvalid"));
        assertThat(sentTo(bad)).isEmpty();
        mvc.perform(post("/ball/mail/invalid").header("token", adminToken).param("email", bad))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].res").value(org.hamcrest.Matchers.containsString("\"status\":\"invalid\"")));
        // a valid address passes the check: see the end of the next test
    }

    @Test
    void invalidAddressIsRefusedUntilTheAdminDeletesIt() throws Exception {
        config(BallMailConfig.builder().validEmail(1).build());
        String email = address();
        BallPlayer player = player(email);
        String token = authPlayerService.buildToken(player);
        BallPlayerInvalidMail invalid = BallPlayerInvalidMail.builder().email(email).playerId(player.getId())
                .playerName(player.getUsername()).res("{\"status\":\"invalid\"}").build();
        invalid.setCreatedAt(System.currentTimeMillis());
        invalidMailService.insert(invalid);

        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("emailInvalid"));
        assertThat(sentTo(email)).isEmpty();
        mvc.perform(post("/ball/mail/invalid").header("token", adminToken).param("email", email))
                .andExpect(jsonPath("$.data.totalCount").value(1)).andExpect(jsonPath("$.data.results[0].id").value(invalid.getId()));

        mvc.perform(get("/ball/mail/invalid/del").header("token", adminToken).param("id", String.valueOf(invalid.getId())))
                .andExpect(jsonPath("$.code").value(200));
        mvc.perform(post("/ball/mail/invalid").header("token", adminToken).param("email", email))
                .andExpect(jsonPath("$.data.totalCount").value(0));
        mvc.perform(get("/player/mail/code").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.hasSend").value(0));
        mailedCode(email);
    }
}
