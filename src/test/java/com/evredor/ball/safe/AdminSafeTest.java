/*
 * Drives the safe's admin endpoints through MockMvc against the running application and its
 * database, and checks both the JSON answers and the rows that the writes leave behind. Before
 * each test, adminAndPlayer makes a new admin and a new player. It signs the admin in by storing
 * the admin's id in Redis under a new token, and json() sends that token with every JSON post.
 * Amounts go in as decimal units and come back in hundredths, so a change of 50.5 reads back as
 * 5050.
 */
package com.evredor.ball.safe;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeTransfer;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.utils.RedisUtil;

import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The admin pages of the safe: accounts and their changes, recharges and their export, transfers,
 * the config, and an admin's edit and repair of an account.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AdminSafeTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    BallAdminService adminService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallLoggerSafeRechargeService safeRechargeService;
    @Autowired
    IBallLoggerSafeTransferService safeTransferService;
    @Autowired
    IBallPaymentManagementService paymentService;
    @Value("${static.file}")
    String staticFile;

    /**
     * Redis key suffix that maps to this test's admin; every admin request sends it in the token
     * header.
     */
    String token;
    BallAdmin admin;
    BallPlayer player;

    @BeforeEach
    void adminAndPlayer() {
        // The nanoTime suffix keeps usernames unique, since every run writes to the same database.
        admin = BallAdmin.builder().username("sa" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        token = "t" + System.nanoTime();
        // Signs the admin in without a login call: the key is the service's token prefix plus the
        // token, the value is the admin's id, and 600 is passed as the lifetime.
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        // Starts the player at a zero balance, so the safe amounts below are traced from nothing.
        player = BallPlayer.builder().username("sp" + System.nanoTime()).accountType(2).status(1).superTree("_")
                .vipRank(1).balance(0L).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
    }

    /**
     * Builds an authenticated JSON post; the admin edit, repair and config endpoints read their
     * input from the body, not from parameters.
     */
    private MockHttpServletRequestBuilder json(String url, String body) {
        return post(url).header("token", token).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void editAndRepairChangeTheAccountAsLogged() throws Exception {
        // The edit body needs both the safe account's own id and the player id, so the account row
        // is looked up first.
        long id = playerSafeService.findByPlayerId(player.getId()).getId();
        // Step 6 adds the amount: 0 + 50.5 × 100 = 5050.
        mvc.perform(json("/ball/safe/account/edit", "{\"id\":" + id + ",\"playerId\":" + player.getId() + ",\"changeMoney\":50.5,\"step\":6}"))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.money").value(5050));
        // Step 2 subtracts it: 5050 − 2000 = 3050.
        mvc.perform(json("/ball/safe/account/edit", "{\"id\":" + id + ",\"playerId\":" + player.getId() + ",\"changeMoney\":20,\"step\":2}"))
                .andExpect(jsonPath("$.data.money").value(3050));
        // a debit over the balance and a zero amount are refused, the balance stays
        mvc.perform(json("/ball/safe/account/edit", "{\"id\":" + id + ",\"playerId\":" + player.getId() + ",\"changeMoney\":31,\"step\":2}"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("e57"));
        // The zero amount is refused with its own key, e55, even though step 6 is a credit.
        mvc.perform(json("/ball/safe/account/edit", "{\"id\":" + id + ",\"playerId\":" + player.getId() + ",\"changeMoney\":0,\"step\":6}"))
                .andExpect(jsonPath("$.data[0].key").value("e55"));

        // repair books a paid order under the USDT channel and credits it (every USDT row here has rate 1)
        paymentService.save(BallPaymentManagement.builder().name("USDT" + System.nanoTime()).payType(1).useType(0)
                .unhold(0).status(1).sort(0).rate("1")
                .ustdCallbackPath("/pay/callback/1").build());
        // moneyParam is sent as a string; 30 becomes 3000 hundredths, added to the 3050 that the
        // refused edits left unchanged.
        mvc.perform(json("/ball/safe/account/repair", "{\"playerId\":" + player.getId() + ",\"moneyParam\":\"30\"}"))
                .andExpect(jsonPath("$.code").value(200));

        // 3050 + 3000 = 6050, read from the stored row and not from an answer.
        assertThat(playerSafeService.findByPlayerId(player.getId()).getMoney()).isEqualTo(6050L);
        // The change log lists newest first and holds exactly three rows, so the two refused edits
        // wrote nothing. Row 0 is the repair ending at 6050, row 1 the debit starting from 5050,
        // and row 2 the credit, stamped with the admin's username as its remark.
        mvc.perform(post("/ball/safe/account/change").header("token", token).param("playerName", player.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(3))
                .andExpect(jsonPath("$.data.results[0].changeType").value(1))
                .andExpect(jsonPath("$.data.results[0].dnedMoney").value(6050))
                .andExpect(jsonPath("$.data.results[1].changeType").value(2))
                .andExpect(jsonPath("$.data.results[1].initMoney").value(5050))
                .andExpect(jsonPath("$.data.results[2].changeType").value(6))
                .andExpect(jsonPath("$.data.results[2].remark").value(admin.getUsername()));
        // The repair also booked a recharge order, shown with status 3 and its 3000 hundredths as
        // moneySys.
        mvc.perform(post("/ball/safe/recharge").header("token", token).param("playerName", player.getUsername()))
                .andExpect(jsonPath("$.data.results[0].status").value(3))
                .andExpect(jsonPath("$.data.results[0].moneySys").value(3000));
    }

    @Test
    void listsShowAccountsRechargesAndTransfers() throws Exception {
        // Called for its effect and not its result: the account list below expects this player's
        // safe row to exist.
        playerSafeService.findByPlayerId(player.getId());
        mvc.perform(post("/ball/safe/account").header("token", token).param("playerName", player.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].playerId").value(player.getId()));

        // The nanoTime suffix makes the order number unique, so both the list filter and the
        // export match this order alone.
        String orderNo = "USSA" + System.nanoTime();
        // Inserted straight into the table with status 1, bypassing the player recharge flow.
        BallLoggerSafeRecharge order = BallLoggerSafeRecharge.builder().playerId(player.getId())
                .playerName(player.getUsername()).superTree("_").orderNo(orderNo).status(1).money(7000L).build();
        order.setCreatedAt(System.currentTimeMillis());
        safeRechargeService.insert(order);
        mvc.perform(post("/ball/safe/recharge").header("token", token).param("playerName", player.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].orderNo").value(orderNo));
        // A GET on the list path with an orderNo exports the matching rows; the data field holds
        // the file's path relative to the static root.
        String answer = mvc.perform(get("/ball/safe/recharge").header("token", token).param("orderNo", orderNo))
                .andExpect(jsonPath("$.code").value(200)).andReturn().getResponse().getContentAsString();
        String path = JsonPath.read(answer, "$.data");
        // Keeps what follows the first colon, so a root of file:/srv/static becomes /srv/static;
        // with no colon, indexOf gives −1 and the whole string is kept.
        try (InputStream in = new FileInputStream(new File(staticFile.substring(staticFile.indexOf(':') + 1), path));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // A last row index of 1 means a header row plus exactly one data row, so the export
            // kept only the filtered order.
            assertThat(book.getSheetAt(0).getLastRowNum()).isEqualTo(1);
            // Column 1 of the data row holds the order number.
            assertThat(book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue()).isEqualTo(orderNo);
        }

        // Inserted directly, so the list can be checked without running a player transfer.
        BallLoggerSafeTransfer transfer = BallLoggerSafeTransfer.builder().playerId(player.getId())
                .playerName(player.getUsername()).superTree("_").aimName("someone").money(4000L)
                .orderNo("TRAS" + System.nanoTime()).build();
        transfer.setCreatedAt(System.currentTimeMillis());
        safeTransferService.insert(transfer);
        mvc.perform(post("/ball/safe/transfer").header("token", token).param("playerName", player.getUsername()))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].aimName").value("someone"))
                .andExpect(jsonPath("$.data.results[0].money").value(4000));
    }

    @Test
    void configEditIsReadBackAndRefusesRepeatedTiers() throws Exception {
        // A short, run-specific symbol that shows the read-back value came from this edit.
        String symbol = "A" + System.nanoTime() % 1000;
        // The tiers are given out of order (the 2000000 tier first) so the read-back can prove
        // that they were sorted.
        String odds = "[{\"min\":2000000,\"max\":3000000,\"rate\":\"1\",\"fixed\":\"0\"},"
                + "{\"min\":1000000,\"max\":2000000,\"rate\":\"2\",\"fixed\":\"1\"}]";
        // The edit needs the existing config's id, so the current config is read first.
        String id = JsonPath.read(mvc.perform(get("/ball/safe/edit").header("token", token))
                .andReturn().getResponse().getContentAsString(), "$.data.id").toString();
        mvc.perform(json("/ball/safe/edit", "{\"id\":" + id + ",\"symbol\":\"" + symbol + "\",\"showH5\":1,\"odds\":" + odds + "}"))
                .andExpect(jsonPath("$.code").value(200));
        String config = mvc.perform(get("/ball/safe/edit").header("token", token))
                .andExpect(jsonPath("$.data.symbol").value(symbol)).andExpect(jsonPath("$.data.showH5").value(1))
                .andReturn().getResponse().getContentAsString();
        // the tiers are stored sorted by min
        String rewardConfig = JsonPath.read(config, "$.data.rewardConfig");
        // After sorting, the 1000000 tier comes first and keeps its own fixed value of 1, so whole
        // tiers were moved and not just their bounds.
        assertThat((Integer) JsonPath.read(rewardConfig, "$[0].min")).isEqualTo(1000000);
        assertThat((String) JsonPath.read(rewardConfig, "$[0].fixed")).isEqualTo("1");
        assertThat((Integer) JsonPath.read(rewardConfig, "$[1].min")).isEqualTo(2000000);

        // Two identical tiers are refused with key e21.
        mvc.perform(json("/ball/safe/edit", "{\"id\":" + id + ",\"symbol\":\"other\",\"odds\":[{\"min\":1,\"max\":2},{\"min\":1,\"max\":2}]}"))
                .andExpect(jsonPath("$.data[0].key").value("e21"));
        // The symbol is still the earlier one, so the refused edit stored none of its fields, not
        // even the new symbol.
        mvc.perform(get("/ball/safe/edit").header("token", token)).andExpect(jsonPath("$.data.symbol").value(symbol));
    }
}
