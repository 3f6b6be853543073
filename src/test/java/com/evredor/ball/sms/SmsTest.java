/*
 * Sends SMS verification codes through SmsServiceImpl to a local StandInHosts server and checks
 * what the server received, the admin SMS log, and the check-and-clear cycle of a code kept under
 * a Redis key. A single server is started for the class and stopped after all tests. Each test
 * first rewrites the api config to choose provider 1 or 4. Phones, keys and usernames come from
 * nanoTime so that runs do not meet each other's codes or log rows.
 */
package com.evredor.ball.sms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.bean.dao.BallLoggerSms;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.sms.IBallLoggerSmsService;
import com.evredor.ball.service.sms.ISmsService;
import com.evredor.ball.utils.RedisUtil;

import java.net.BindException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import standin.StandInHosts;

/**
 * SMS codes as the merchant and risk pages use them: SmsServiceImpl sends the code to the stand-in
 * SMS provider named by the api config, logs it, and checks and clears it; the admin reads the log.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SmsTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    ISmsService smsService;
    @Autowired
    IBallApiConfigService apiConfigService;
    @Autowired
    IBallLoggerSmsService loggerSmsService;
    @Autowired
    BallAdminService adminService;
    @Autowired
    RedisUtil redisUtil;

    /**
     * Shared by all tests; it is set once in smsProvider and stopped in stopSms.
     */
    static StandInHosts sms;

    @BeforeAll
    static void smsProvider() throws Exception {
        // The loop ends as soon as start succeeds. If 28360 is taken it tries 28363, then 28366,
        // and so on.
        for (int port = 28360; sms == null; port += 3) {
            try {
                sms = StandInHosts.start(port);
            } catch (BindException taken) {
                // try the next three ports
            }
        }
    }

    @AfterAll
    static void stopSms() {
        sms.stop();
    }

    /**
     * Edits the existing api config row in place. Provider 1 reads the plain server, key and
     * secret fields, and provider 4 reads the fields ending in 4, including the sign. Both point
     * at the local server. The {0} in smsMessage is where the code goes, as the asserted texts
     * show.
     */
    private void provider(int api) {
        String host = "http://127.0.0.1:" + sms.port();
        apiConfigService.edit(BallApiConfig.builder().id(apiConfigService.getApiConfig().getId())
                .smsApi(api).smsUnhold(0).smsVoice(0).smsInterval(5).useOnce(1).smsMessage("Your code is {0}.")
                .smsServer(host + "/sms1").smsAppKey("k1").smsSecretKey("s1")
                .smsServer4(host + "/sms4").smsAppKey4("k4").smsSecretKey4("s4").smsSign4("Ball").build());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> sentTo(String phone) {
        return sms.received().stream().map(r -> (Map<String, Object>) r.get("sent"))
                .filter(s -> s != null && phone.equals(s.get("to"))).toList();
    }

    /**
     * Saves an admin and stores the token in Redis under ADMIN_TOKEN_KEY with that admin's id and
     * an expiry of 600, so the token header on the log request is accepted.
     */
    private String adminToken() {
        BallAdmin admin = BallAdmin.builder().username("smsadmin" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        String token = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        return token;
    }

    @Test
    void codeReachesTheProviderAndTheLogAndIsCheckedOnce() throws Exception {
        provider(4);
        // This takes the first ten characters of nanoTime, so it assumes nanoTime has at least ten
        // digits.
        String digits = String.valueOf(System.nanoTime()).substring(0, 10);
        // a 13-digit number with a redundant 0 after area code 20 is sent without it
        String phone = "200" + digits;
        String sentPhone = "20" + digits;
        // The code is stored in Redis under this key, and checkCode and clearCode work on it.
        String key = "ball_player_phone_code:" + digits;
        String username = "s" + System.nanoTime();

        BaseResponse sent = smsService.sendSms(username, phone, "4821", key, 0, "20");
        assertThat(sent.getCode()).isEqualTo(200);
        // hasSend 0 means a new code was sent. The repeat below gets 1 and nothing goes to the
        // provider.
        assertThat(sent.getData()).isEqualTo(Map.of("hasSend", 0));
        List<Map<String, Object>> messages = sentTo(sentPhone);
        assertThat(messages).hasSize(1);
        assertThat(messages.get(0).get("text")).isEqualTo("Your code is 4821.");
        assertThat(messages.get(0).get("signature")).isEqualTo("Ball");
        // The admin log is searched by the phone as sent, without the extra 0. It must hold one
        // row with provider 4's name and status 1.
        mvc.perform(post("/ball/sms/log").header("token", adminToken()).param("phone", sentPhone))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].playerName").value(username))
                .andExpect(jsonPath("$.data.results[0].smsName").value("Unimatrix"))
                .andExpect(jsonPath("$.data.results[0].status").value(1));

        // while the code lives it is not sent again
        assertThat(smsService.sendSms(username, phone, "9999", key, 0, "20").getData()).isEqualTo(Map.of("hasSend", 1));
        // The count stays at one, showing the repeat never reached the provider.
        assertThat(sentTo(sentPhone)).hasSize(1);

        // A wrong code is rejected. The right one passes without being removed, so only clearCode
        // makes the next check report a timeout.
        assertThat(smsService.checkCode(key, "4822").getData().toString()).contains("phoneCodeError");
        assertThat(smsService.checkCode(key, "4821").getCode()).isEqualTo(200);
        smsService.clearCode(key, sentPhone);
        assertThat(smsService.checkCode(key, "4821").getData().toString()).contains("phoneCodeTimeout");
    }

    @Test
    void formProviderGetsTheCodeAndTheLogRecordsIt() {
        provider(1);
        // Area code 63 followed by ten nanoTime digits.
        String phone = "63" + String.valueOf(System.nanoTime()).substring(0, 10);
        String key = "ball_player_phone_code:" + phone;
        assertThat(smsService.sendSms("f" + System.nanoTime(), phone, "5173", key, 0, "63").getCode()).isEqualTo(200);
        // Provider 1 receives the number with a leading "+".
        List<Map<String, Object>> messages = sentTo("+" + phone);
        assertThat(messages).hasSize(1);
        assertThat(messages.get(0).get("text")).isEqualTo("Your code is 5173.");
        // The log row is found by passing the phone to findByUsername. It names provider 1
        // "quanqiu" and has status 1.
        BallLoggerSms log = loggerSmsService.findByUsername(phone);
        assertThat(log.getSmsName()).isEqualTo("quanqiu");
        assertThat(log.getStatus()).isEqualTo(1);
    }
}
