/*
 * Boots the whole application on a random port and sends requests to the admin endpoint
 * /ball/safe/edit through MockMvc, to check the admin IP whitelist and the operation log line each
 * request leaves. Before every test a new admin with two whitelisted IPs is saved, and a token for
 * it is written to Redis under ADMIN_TOKEN_KEY, so a request carrying that token header is taken
 * as that admin. openWhite flips the openWhite switch of the system config row. The whitelist test
 * relies on its order: switch on, outside IP refused, listed IP allowed, switch off, outside IP
 * allowed.
 */
package com.evredor.ball.interceptor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.fb.IBallFbConfigService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.utils.RedisUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The admin IP whitelist and the operation log, on an admin page, as the program registers them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class AdminInterceptorTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallFbConfigService fbConfigService;
    @Autowired
    RedisUtil redisUtil;

    /**
     * Rebuilt by admin() before each test; the nanoTime suffixes keep usernames and tokens unique,
     * because saved admins stay in the shared database across tests.
     */
    String token;
    String username;

    @BeforeEach
    void admin() {
        username = "ipadmin" + System.nanoTime();
        BallAdmin admin = BallAdmin.builder().username(username).roleId(1L).whiteIp("10.1.1.1,10.1.1.2").build();
        adminService.save(admin);
        token = "t" + System.nanoTime();
        // The Redis value is the admin id as a string and lives 600 seconds; admin.getId() is read
        // after save, so it relies on save filling in the id.
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
    }

    /**
     * Sends a config with only the id and openWhite set; the id comes from getSystemConfig, so the
     * one existing row is edited and no row is added.
     */
    private void openWhite(int on) {
        BallSystemConfig config = systemConfigService.getSystemConfig();
        systemConfigService.edit(BallSystemConfig.builder().id(config.getId()).openWhite(on).build());
    }

    @Test
    void startLeavesTheOneSeededConfigRow() {
        // Exactly one row with id 1 is expected in both the system and fb config tables; openWhite
        // and the other tests edit that row instead of inserting new ones.
        assertThat(systemConfigService.count()).isEqualTo(1);
        assertThat(systemConfigService.getSystemConfig().getId()).isEqualTo(1L);
        assertThat(fbConfigService.count()).isEqualTo(1);
        assertThat(fbConfigService.findOne().getId()).isEqualTo(1L);
    }

    @Test
    void whitelistRefusesOtherIpsOnlyWhenSwitchedOn(CapturedOutput output) throws Exception {
        openWhite(1);
        // The remote address is set through a request post-processor; a refused request answers
        // code 401 and echoes the caller's IP in data.
        mvc.perform(get("/ball/safe/edit").header("token", token).with(r -> { r.setRemoteAddr("10.9.9.9"); return r; }))
                .andExpect(jsonPath("$.code").value(401)).andExpect(jsonPath("$.data").value("10.9.9.9"));
        mvc.perform(get("/ball/safe/edit").header("token", token).with(r -> { r.setRemoteAddr("10.1.1.2"); return r; }))
                .andExpect(jsonPath("$.code").value(200));
        // With the switch off, the same outside IP passes, so the admin's whiteIp list applies
        // only while openWhite is 1.
        openWhite(0);
        mvc.perform(get("/ball/safe/edit").header("token", token).with(r -> { r.setRemoteAddr("10.9.9.9"); return r; }))
                .andExpect(jsonPath("$.code").value(200));
        // The log line carries the method, the IP followed by a colon, and the admin's username,
        // each in brackets.
        assertThat(output.getOut()).contains("[GET][10.9.9.9:][" + username + "]");
    }
}
