/*
 * Integration tests for the player-facing risk endpoints, where each step either clears a flag or
 * stores uploads for admin review. Before any test, a local HTTP KYC service is started on a free
 * port and the cloudauth.endpoint system property is pointed at it. It is stopped and the property
 * is cleared after all tests. Each test saves a held player with a risk record, gets a token from
 * AuthPlayerService, and posts to /player/risk/secureN. It then checks for code 200, or for 103
 * with an error key in data[0].key, and reads back the record and the files stored under
 * static.file. The KYC tests must call startKyc before kycOutcome so that a transaction id exists.
 */
package com.evredor.ball.risk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.utils.RedisUtil;
import com.jayway.jsonpath.JsonPath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import standin.StandInHosts;

/**
 * A player whose withdrawal is held by risk control clears it step by step: a code, an ID upload,
 * a bill upload, the in-house face check, and the KYC face check.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerRiskTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    IBallWithdrawalRiskService withdrawalRiskService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Value("${static.file}")
    String staticFile;

    /** The stand-in KYC service, which the KYC client reaches through cloudauth.endpoint. */
    static StandInHosts kyc;

    @BeforeAll
    static void kycService() throws Exception {
        // Tries port 28160, then 28163, 28166 and so on, moving on only when the port is taken.
        // Any other start failure propagates and fails the class.
        for (int port = 28160; kyc == null; port += 3) {
            try {
                kyc = StandInHosts.start(port);
            } catch (BindException taken) {
                // try the next three ports
            }
        }
        System.setProperty("cloudauth.endpoint", "http://127.0.0.1:" + kyc.port());
    }

    @AfterAll
    static void stopKyc() {
        // Clearing the property keeps later test classes in the same JVM from aiming at a stopped
        // server.
        kyc.stop();
        System.clearProperty("cloudauth.endpoint");
    }

    /** A player whose withdrawal went into risk control. */
    private BallPlayer heldPlayer() {
        // A top-level player (topId 0, superTree "_") whose record starts with others 10 and every
        // step flag unset.
        BallPlayer player = BallPlayer.builder().username("r" + System.nanoTime()).accountType(2).status(1)
                .superTree("_").topId(0L).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        withdrawalRiskService.insert(BallWithdrawalRisk.builder().playerId(player.getId())
                .playerName(player.getUsername()).topId(0L).others(10).build());
        return player;
    }

    private BallWithdrawalRisk record(BallPlayer player) {
        // The lookup key passed here is the player's id, not a risk record id.
        return withdrawalRiskService.findById(player.getId());
    }

    private File stored(String webPath) {
        // Same path rule as the export test: static.file with everything up to its first colon
        // dropped, then the stored web path.
        return new File(staticFile.substring(staticFile.indexOf(":") + 1) + webPath);
    }

    /**
     * An all-black RGB PNG of the given size, Base64 encoded with no data-URI prefix, which is the
     * form the secure2, secure6 and KYC payloads take here.
     */
    private static String png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void secure1ClearsOnlyWithTheSentCode() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);
        // The SMS code is read from Redis under this key, so a test can plant it without sending
        // anything.
        redisUtil.set("ball_player_phone_code:" + player.getId(), "482913", 600L);

        // A wrong code gives 103 and leaves secure1 at 0. Only the matching code sets it to 1.
        mvc.perform(post("/player/risk/secure1").header("token", token).param("code", "111111"))
                .andExpect(jsonPath("$.code").value(103));
        assertThat(record(player).getSecure1()).isEqualTo(0);

        mvc.perform(post("/player/risk/secure1").header("token", token).param("code", "482913"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(record(player).getSecure1()).isEqualTo(1);
    }

    @Test
    void secure1TakesTheMailCodeWhenThereIsNoSmsCode() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);
        // With neither code present the error key is phoneCodeTimeout. Once a mail code exists, a
        // mismatch gives phoneCodeError instead.
        mvc.perform(post("/player/risk/secure1").header("token", token).param("code", "777000"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("phoneCodeTimeout"));

        redisUtil.set("ball_player_mail_code:" + player.getId(), "777000", 600L);
        mvc.perform(post("/player/risk/secure1").header("token", token).param("code", "777001"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("phoneCodeError"));
        assertThat(record(player).getSecure1()).isEqualTo(0);
        // The mail code is accepted when no SMS code exists.
        mvc.perform(post("/player/risk/secure1").header("token", token).param("code", "777000"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(record(player).getSecure1()).isEqualTo(1);
    }

    @Test
    void secure2StoresBothIdImagesForReview() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);

        // A 900x300 front image is stored at 450x150, half its size. The 40x40 back image is only
        // checked to exist.
        mvc.perform(post("/player/risk/secure2").header("token", token).param("file1", png(900, 300)).param("file2", png(40, 40)))
                .andExpect(jsonPath("$.code").value(200));
        BallWithdrawalRisk risk = record(player);
        assertThat(risk.getIdentityImgsArr()).hasSize(2);
        BufferedImage front = ImageIO.read(stored(risk.getIdentityImgsArr()[0]));
        assertThat(front.getWidth()).isEqualTo(450);
        assertThat(front.getHeight()).isEqualTo(150);
        assertThat(stored(risk.getIdentityImgsArr()[1])).isFile();
        // Uploading doesn't clear the step: secure2 stays 0 until an admin reviews it.
        assertThat(risk.getSecure2()).isEqualTo(0);
    }

    @Test
    void secure2RefusesWhatIsNotAnImage() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);
        // Both a non-Base64 string and valid Base64 of plain text are refused with 103. In neither
        // case is the valid first image stored on its own, so identityImgs stays null.
        mvc.perform(post("/player/risk/secure2").header("token", token).param("file1", png(10, 10)).param("file2", "not base64!"))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("secure2UpNoImg"));
        mvc.perform(post("/player/risk/secure2").header("token", token).param("file1", png(10, 10))
                        .param("file2", Base64.getEncoder().encodeToString("text".getBytes())))
                .andExpect(jsonPath("$.code").value(103));
        assertThat(record(player).getIdentityImgs()).isNull();
    }

    @Test
    void secure4StoresTheBillFiles() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);

        // Three parts share the name "file". The empty one is skipped, and the other two are
        // stored in upload order, each keeping its extension.
        mvc.perform(multipart("/player/risk/secure4").file(new MockMultipartFile("file", "bill.pdf", "application/pdf", "bill one".getBytes()))
                        .file(new MockMultipartFile("file", "empty.pdf", "application/pdf", new byte[0]))
                        .file(new MockMultipartFile("file", "bill2.jpg", "image/jpeg", "bill two".getBytes()))
                        .header("token", token))
                .andExpect(jsonPath("$.code").value(200));
        String[] bills = record(player).getWaterImgsArr();
        assertThat(bills).hasSize(2);
        assertThat(bills[0]).endsWith(".pdf");
        assertThat(Files.readString(stored(bills[0]).toPath())).isEqualTo("bill one");
        assertThat(Files.readString(stored(bills[1]).toPath())).isEqualTo("bill two");
        assertThat(record(player).getSecure4()).isEqualTo(0);

        // An upload made only of empty files fails with secure4UpFail and leaves the earlier bill
        // list untouched.
        mvc.perform(multipart("/player/risk/secure4").file(new MockMultipartFile("file", "empty.pdf", "application/pdf", new byte[0]))
                        .header("token", token))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("secure4UpFail"));
        assertThat(record(player).getWaterImgsArr()).containsExactly(bills);
    }

    @Test
    void secure6StoresTheFaceImagesAndVideo() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);

        // The video is a multipart part while the two images are Base64 parameters. Both images
        // and the video are written under static.file.
        mvc.perform(multipart("/player/risk/secure6").file(new MockMultipartFile("video", "face.mp4", "video/mp4", "video".getBytes()))
                        .param("file1", png(20, 20)).param("file2", png(20, 20)).header("token", token))
                .andExpect(jsonPath("$.code").value(200));
        BallWithdrawalRisk risk = record(player);
        assertThat(risk.getFaceImgs2Arr()).hasSize(2);
        assertThat(stored(risk.getFaceImgs2Arr()[1])).isFile();
        assertThat(Files.readString(stored(risk.getFaceVideo()).toPath())).isEqualTo("video");

        // An empty video fails with secure6UpNoImg and keeps the earlier video path.
        mvc.perform(multipart("/player/risk/secure6").file(new MockMultipartFile("video", "face.mp4", "video/mp4", new byte[0]))
                        .param("file1", png(20, 20)).param("file2", png(20, 20)).header("token", token))
                .andExpect(jsonPath("$.code").value(103)).andExpect(jsonPath("$.data[0].key").value("secure6UpNoImg"));
        assertThat(record(player).getFaceVideo()).isEqualTo(risk.getFaceVideo());
    }

    /** Starts a KYC check for the player and returns its transaction id. */
    private String startKyc(String token) throws Exception {
        // Writes the KYC settings into aliFaceSdk before starting, so the endpoint has
        // credentials, a document type and a callback address.
        BallSystemConfig config = systemConfigService.getSystemConfig();
        systemConfigService.edit(BallSystemConfig.builder().id(config.getId()).aliFaceSdk("{\"aliKycKeyId\":\"kid\","
                + "\"aliKycKeySecret\":\"ksecret\",\"aliKycDocType\":\"I\",\"aliKycCallback\":\"http://127.0.0.1/player/risk/ali/kyc\"}").build());
        String body = mvc.perform(post("/player/risk/secure3").header("token", token).param("info", "{\"deviceType\":\"h5\"}")
                        .param("returnUrl", "http://127.0.0.1/back"))
                .andExpect(jsonPath("$.code").value(200)).andReturn().getResponse().getContentAsString();
        String url = JsonPath.read(body, "$.data.url");
        // Takes everything after "transactionId=", so it relies on that parameter being last in
        // the returned URL.
        return url.substring(url.indexOf("transactionId=") + "transactionId=".length());
    }

    /** The KYC service's outcome for the transaction, then its callback to the program. */
    private void kycOutcome(String transactionId, String passed, String result) throws Exception {
        // With a non-null outcome, the result body is first posted to the local service so that it
        // answers later queries for this transaction. A null outcome skips this, and the callback
        // then arrives without any recorded result.
        if (passed != null) {
            new RestTemplate().postForObject("http://127.0.0.1:" + kyc.port() + "/_kyc/" + transactionId + "?passed=" + passed,
                    result, String.class);
        }
        // The callback reports passed true only for "Y". The program answers the plain text
        // SUCCESS whatever the outcome.
        mvc.perform(post("/player/risk/ali/kyc").param("transactionId", transactionId).param("passed", "Y".equals(passed) ? "true" : "false"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.content().string("SUCCESS"));
    }

    private void result(String token, String expected) throws Exception {
        // data.result is "1" once the KYC step has cleared and "0" otherwise.
        mvc.perform(post("/player/risk/secure3/res").header("token", token))
                .andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.result").value(expected));
    }

    @Test
    void secure3StartsAKycCheckAndAPassingOneClearsTheStep() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);
        String transactionId = startKyc(token);
        // The local service records each request, and the Initialize call is expected to carry the
        // player's id as MerchantUserId.
        assertThat(kyc.received()).anyMatch(r -> String.valueOf(r.get("query")).contains("Action=Initialize")
                && String.valueOf(r.get("body")).contains("\"MerchantUserId\":\"" + player.getId() + "\""));
        result(token, "0");

        // A passing outcome with a face image, an ID image and an OCR id number. After the
        // callback, faceId takes the OCR number and both images are stored as the two faceImgs
        // entries.
        kycOutcome(transactionId, "Y", "{\"ExtFaceInfo\":{\"faceImg\":\"" + png(30, 30) + "\"},"
                + "\"ExtIdInfo\":{\"idImage\":\"" + png(60, 40) + "\",\"ocrIdInfo\":{\"idNumber\":\"ID-" + player.getId() + "\"}}}");
        result(token, "1");
        BallWithdrawalRisk risk = record(player);
        assertThat(risk.getFaceId()).isEqualTo("ID-" + player.getId());
        assertThat(risk.getFaceImgsArr()).hasSize(2);
        assertThat(stored(risk.getFaceImgsArr()[0])).isFile();
        assertThat(stored(risk.getFaceImgsArr()[1])).isFile();
    }

    @Test
    void onlyAPassingCheckOfAStartedTransactionClearsTheStep() throws Exception {
        BallPlayer player = heldPlayer();
        String token = authPlayerService.buildToken(player);
        String transactionId = startKyc(token);
        // A callback with nothing recorded, and then a failing one, both leave the result at "0"
        // and store no face image.
        kycOutcome(transactionId, null, null);
        result(token, "0");
        kycOutcome(transactionId, "N", "{\"ExtFaceInfo\":{\"faceImg\":\"" + png(30, 30) + "\"}}");
        result(token, "0");
        assertThat(record(player).getFaceImg()).isNull();

        // a transaction the program did not start is dropped, even when the service passed it
        String other = startKyc(token);
        // The Redis key "player_doc_face:" plus the transaction id is what the callback uses to
        // recognise a transaction this program started.
        redisUtil.del("player_doc_face:" + other);
        kycOutcome(other, "Y", "{\"ExtFaceInfo\":{\"faceImg\":\"" + png(30, 30) + "\"},"
                + "\"ExtIdInfo\":{\"idImage\":\"" + png(30, 30) + "\"}}");
        result(token, "0");
    }
}
