/*
 * Integration tests that drive the admin withdrawal-risk endpoints through MockMvc against the
 * real services, Redis and the static file directory. The helpers save a player (either top level
 * or under a given top player), seed a risk record for it, and mint an admin token by saving an
 * admin and storing its id in Redis under ADMIN_TOKEN_KEY plus the token. The tests then call list
 * (POST), export (PUT), review (GET), add and edit on /ball/player/risk and assert on the JSON.
 * Every username carries System.nanoTime, so filtering by playerName isolates each test's rows
 * from data left by other runs.
 */
package com.evredor.ball.risk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.utils.RedisUtil;
import com.jayway.jsonpath.JsonPath;

import java.io.File;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Admins list, export, review, edit and add the withdrawal risk records; a proxy's admin only
 * reaches its own players' records.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class AdminRiskTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallWithdrawalRiskService withdrawalRiskService;
    @Autowired
    RedisUtil redisUtil;
    @Value("${static.file}")
    String staticFile;

    /**
     * Builds the superTree from topId: 0 gives "_", and topId 42 would give "_42_". The nanoTime
     * suffix keeps the username unique, which the list filter relies on to return exactly one row.
     */
    private BallPlayer player(Long topId) {
        BallPlayer player = BallPlayer.builder().username("ar" + System.nanoTime()).accountType(2).status(1)
                .superTree(topId == 0 ? "_" : "_" + topId + "_").topId(topId).build();
        // Callers read player.getId() right after this save, so they depend on save giving the
        // object its generated id.
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    /**
     * Seeds notMy 3 and others 2. The list test expects a score of 5 and notMyCheck 1 for these
     * two values, so changing them changes those assertions.
     */
    private BallWithdrawalRisk held(BallPlayer player) {
        return withdrawalRiskService.insert(BallWithdrawalRisk.builder().playerId(player.getId())
                .playerName(player.getUsername()).topId(player.getTopId()).notMy(3).others(2).build());
    }

    /**
     * The admin's roleId and playerName decide which records it sees. In these tests roleId 1 with
     * a null name sees every record. roleId 2 with a proxy's username is limited to that proxy's
     * players, and roleId 2 with "all" sees everyone. The token lives only in Redis, with a 600
     * expiry, and maps to the saved admin's id.
     */
    private String token(long roleId, String playerName) {
        BallAdmin admin = BallAdmin.builder().username("ra" + System.nanoTime()).roleId(roleId).playerName(playerName).build();
        adminService.save(admin);
        String token = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        return token;
    }

    /**
     * Filters by playerName, so a test only ever sees the rows of the player it just created.
     */
    private ResultActions list(String token, String playerName) throws Exception {
        return mvc.perform(post("/ball/player/risk").header("token", token).param("playerName", playerName));
    }

    @Test
    void adminListsAndExportsTheRecords() throws Exception {
        BallPlayer player = player(0L);
        BallWithdrawalRisk risk = held(player);
        String token = token(1, null);

        // score is asserted as 5, the two seeded values 3 and 2 together, and notMyCheck as 1
        // while wiReCheck stays 0.
        list(token, player.getUsername()).andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].id").value(risk.getId()))
                .andExpect(jsonPath("$.data.results[0].score").value(5))
                .andExpect(jsonPath("$.data.results[0].notMyCheck").value(1))
                .andExpect(jsonPath("$.data.results[0].wiReCheck").value(0));

        // The export uses the same playerName filter. Its data field is a web path that is joined
        // to static.file after everything up to the first colon has been stripped, so a value like
        // "file:/data/" becomes "/data/".
        String body = mvc.perform(put("/ball/player/risk").header("token", token).param("playerName", player.getUsername()))
                .andExpect(jsonPath("$.code").value(200)).andReturn().getResponse().getContentAsString();
        File file = new File(staticFile.substring(staticFile.indexOf(":") + 1) + JsonPath.read(body, "$.data"));
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            // lastRowNum 1 means row 0 is the header plus one data row. Column 2 holds the
            // username and column 12 the score of 5.
            assertThat(sheet.getLastRowNum()).isEqualTo(1);
            Row row = sheet.getRow(1);
            assertThat(row.getCell(2).getStringCellValue()).isEqualTo(player.getUsername());
            assertThat(row.getCell(12).getNumericCellValue()).isEqualTo(5);
        }
    }

    @Test
    void aProxysAdminSeesAndAddsOnlyItsOwnPlayers() throws Exception {
        // own sits directly under proxy. other sits under a second top-level player created
        // inline, so it belongs to a different proxy.
        BallPlayer proxy = player(0L);
        BallPlayer own = player(proxy.getId());
        BallPlayer other = player(player(0L).getId());
        held(own);
        held(other);
        String token = token(2, proxy.getUsername());

        // The proxy's admin finds its own player's record but not the other proxy's. An admin
        // naming a player that doesn't exist sees nothing, and "all" sees across proxies.
        list(token, own.getUsername()).andExpect(jsonPath("$.data.totalCount").value(1));
        list(token, other.getUsername()).andExpect(jsonPath("$.data.totalCount").value(0));
        list(token(2, "nobody" + System.nanoTime()), own.getUsername()).andExpect(jsonPath("$.data.totalCount").value(0));
        list(token(2, "all"), other.getUsername()).andExpect(jsonPath("$.data.totalCount").value(1));

        BallPlayer ownNew = player(proxy.getId());
        // otherNew shares other's top player, so it lies outside this proxy's tree.
        BallPlayer otherNew = player(other.getTopId());
        // Adding a player outside the admin's tree fails with code 500 and "Player not found!",
        // the same message a missing player would get.
        add(token, otherNew.getUsername()).andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("Player not found!"));
        add(token, ownNew.getUsername()).andExpect(jsonPath("$.code").value(200));
        // The new record takes the proxy's id as its topId.
        list(token, ownNew.getUsername()).andExpect(jsonPath("$.data.results[0].topId").value(proxy.getId()));
        // A roleId 2 admin with an empty playerName fails with "get user error", and a roleId 1
        // admin naming an unknown player gets "Player not found" without the exclamation mark.
        // Both exact texts are pinned here.
        add(token(2, ""), ownNew.getUsername()).andExpect(jsonPath("$.msg").value("get user error"));
        add(token(1, null), "nobody" + System.nanoTime()).andExpect(jsonPath("$.msg").value("Player not found"));
    }

    /**
     * The playerName is spliced into the JSON unescaped. The names used here are only a prefix and
     * digits.
     */
    private ResultActions add(String token, String playerName) throws Exception {
        return mvc.perform(post("/ball/player/risk/add").header("token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"playerName\":\"" + playerName + "\"}"));
    }

    @Test
    void adminAddsARecord() throws Exception {
        BallPlayer player = player(0L);
        String token = token(1, null);
        add(token, player.getUsername()).andExpect(jsonPath("$.code").value(200));
        // A freshly added record points at the player and starts with secure1 at 0.
        list(token, player.getUsername()).andExpect(jsonPath("$.data.totalCount").value(1))
                .andExpect(jsonPath("$.data.results[0].playerId").value(player.getId()))
                .andExpect(jsonPath("$.data.results[0].secure1").value(0));
    }

    @Test
    void adminReviewsOneStep() throws Exception {
        BallPlayer player = player(0L);
        BallWithdrawalRisk risk = held(player);
        String token = token(1, null);

        // The secure1 parameter carries a step number. Sending 4 sets secure4 to 1 and leaves
        // secure1 at 0, as the list check below shows.
        mvc.perform(get("/ball/player/risk").header("token", token).param("id", String.valueOf(risk.getId())).param("secure1", "4"))
                .andExpect(jsonPath("$.code").value(200));
        list(token, player.getUsername()).andExpect(jsonPath("$.data.results[0].secure4").value(1))
                .andExpect(jsonPath("$.data.results[0].secure1").value(0));
    }

    @Test
    void adminEditsARecordAndClearsRefusedUploads() throws Exception {
        BallPlayer player = player(0L);
        BallWithdrawalRisk risk = held(player);
        // Seeds upload fields through the service, so the endpoint's clearing of refused steps can
        // be observed.
        withdrawalRiskService.edit(BallWithdrawalRisk.builder().id(risk.getId()).identityImgs("a.png,b.png")
                .faceImg2("c.png,d.png").faceVideo("v.mp4").faceVideoRead("1234").waterImgs("w.pdf,").build());
        String token = token(1, null);

        // secure2 0 and secure6 0 clear identityImgs, faceImg2 and faceVideo, while waterImgs is
        // expected to stay "w.pdf," even though secure4 is 0. playerName "x" in the body doesn't
        // stop the record from being listed under the player's own username.
        mvc.perform(post("/ball/player/risk/edit").header("token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + risk.getId() + ",\"others\":7,\"secure1\":1,\"secure2\":0,\"secure3\":1,"
                                + "\"secure4\":0,\"secure5\":1,\"secure6\":0,\"faceId\":\"ID77\",\"playerName\":\"x\"}"))
                .andExpect(jsonPath("$.code").value(200));
        list(token, player.getUsername()).andExpect(jsonPath("$.data.results[0].others").value(7))
                .andExpect(jsonPath("$.data.results[0].secure1").value(1))
                .andExpect(jsonPath("$.data.results[0].secure3").value(1))
                .andExpect(jsonPath("$.data.results[0].secure5").value(1))
                .andExpect(jsonPath("$.data.results[0].faceId").value("ID77"))
                .andExpect(jsonPath("$.data.results[0].identityImgs").value(""))
                .andExpect(jsonPath("$.data.results[0].faceImg2").value(""))
                .andExpect(jsonPath("$.data.results[0].faceVideo").value(""))
                .andExpect(jsonPath("$.data.results[0].waterImgs").value("w.pdf,"));

        // The second round reseeds identityImgs and sends every step as 1 with no faceId. The
        // upload survives, and the earlier faceId "ID77" is kept rather than overwritten.
        withdrawalRiskService.edit(BallWithdrawalRisk.builder().id(risk.getId()).identityImgs("e.png").build());
        mvc.perform(post("/ball/player/risk/edit").header("token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + risk.getId() + ",\"others\":7,\"secure1\":1,\"secure2\":1,\"secure3\":1,"
                                + "\"secure4\":1,\"secure5\":1,\"secure6\":1}"))
                .andExpect(jsonPath("$.code").value(200));
        list(token, player.getUsername()).andExpect(jsonPath("$.data.results[0].secure6").value(1))
                .andExpect(jsonPath("$.data.results[0].identityImgs").value("e.png"))
                .andExpect(jsonPath("$.data.results[0].faceId").value("ID77"));
    }
}
