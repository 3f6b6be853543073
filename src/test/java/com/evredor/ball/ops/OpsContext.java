/*
 * Builds the one Spring Boot program that all operations tests share, on a random port and with
 * MockMvc, running ops/admin-chat.sql after the data script. The dynamic property source starts
 * the shared StandInHosts server through OutsideHosts and points the JVM trust store at it.
 * AdminChat evicts the cached API config once the scripts have run. chat() reads the admin-chat
 * messages the server recorded, and await() polls for work done on other threads.
 */
package com.evredor.ball.ops;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.boot.jdbc.init.DataSourceScriptDatabaseInitializer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.StandInHosts;

/**
 * The program with Telegram, the odds API and the mail service at the stand-in of OutsideHosts, and
 * the admin chat set in the API config before its timed jobs start (the database watch reads that
 * config once, at its start). The operations tests share this one program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.sql.init.data-locations=classpath:db/data.sql,classpath:ops/admin-chat.sql")
@AutoConfigureMockMvc
@Import(OpsContext.AdminChat.class)
abstract class OpsContext {
    /**
     * chat() counts only sendMessage calls made on this bot path and to this chat id.
     */
    static final String TG_TOKEN = "ops-bot";
    static final String TG_CHAT = "-100777";

    static StandInHosts hosts;

    @DynamicPropertySource
    static void outsideHosts(DynamicPropertyRegistry registry) {
        // The same server that OutsideHosts set up for every program context.
        hosts = OutsideHosts.hosts();
        // the mail SDK checks the stand-in's certificate against the default trust store
        System.setProperty("javax.net.ssl.trustStore", hosts.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Once admin-chat.sql has run (the database scripts come first), drops the API config cached in
     * Redis, as the admin's edit of the config does: the other programs the tests started share that
     * cache, and their timed jobs may have cached the row as it was before.
     */
    @TestConfiguration
    static class AdminChat {
        /**
         * Taking the script initializer as a parameter makes Spring create it, and so run the
         * scripts, before this constructor evicts the cached "one" entry.
         */
        AdminChat(DataSourceScriptDatabaseInitializer scripts, CacheManager caches) {
            caches.getCache("ball_api_config").evict("one");
        }
    }

    /** The texts the admin chat received so far. */
    static List<String> chat() {
        // Keeps the recorded requests to the bot's sendMessage path that were sent to TG_CHAT, and
        // returns their texts in the order received.
        return hosts.received().stream()
                .filter(r -> ("/bot" + TG_TOKEN + "/sendMessage").equals(r.get("path")))
                .map(r -> (Map<?, ?>) r.get("sent"))
                .filter(sent -> TG_CHAT.equals(sent.get("chat_id")))
                .map(sent -> String.valueOf(sent.get("text")))
                .collect(Collectors.toList());
    }

    /** Waits up to the given seconds for a job running on its own thread. */
    static void await(int seconds, Callable<Boolean> done) throws Exception {
        // Checks done before each sleep, so a condition that already holds returns at once. The
        // condition is polled every 200 ms until the deadline; an exception thrown by done passes
        // straight to the caller.
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!Boolean.TRUE.equals(done.call())) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("not done within " + seconds + "s");
            }
            Thread.sleep(200);
        }
    }
}
