package com.evredor.ball.ops;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;

import java.net.BindException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.StandInHosts;

/**
 * The program with Telegram, the odds API and the mail service pointed at one stand-in, and the
 * admin chat set in the API config before it starts (the database watch reads that config once,
 * at its start). The operations tests share this one program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.sql.init.data-locations=classpath:db/data.sql,classpath:ops/admin-chat.sql")
@AutoConfigureMockMvc
abstract class OpsContext {
    static final String TG_TOKEN = "ops-bot";
    static final String TG_CHAT = "-100777";

    static StandInHosts hosts;

    @DynamicPropertySource
    static void outsideHosts(DynamicPropertyRegistry registry) throws Exception {
        for (int port = 28460; hosts == null; port += 3) {
            try {
                hosts = StandInHosts.start(port);
            } catch (BindException taken) {
                // try the next three ports
            }
        }
        // the mail SDK checks the stand-in's certificate against the default trust store
        System.setProperty("javax.net.ssl.trustStore", hosts.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        forgetCachedApiConfig();
        registry.add("some.tg-server", () -> "http://127.0.0.1:" + hosts.port());
        registry.add("some.odds-server", () -> "http://127.0.0.1:" + hosts.port());
    }

    /**
     * Drops the API config that an earlier program on this Redis index may have cached, as the
     * admin's edit of the config does, so that this program reads the row that admin-chat.sql sets.
     */
    private static void forgetCachedApiConfig() throws Exception {
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addLast(new ResourcePropertySource(new ClassPathResource("application.properties")));
        RedisClient client = RedisClient.create(RedisURI.builder().withHost("127.0.0.1").withPort(6379)
                .withDatabase(env.getProperty("spring.redis.database", Integer.class, 0)).build());
        try (StatefulRedisConnection<String, String> redis = client.connect()) {
            redis.sync().del("ball_api_config::one");
        } finally {
            client.shutdown();
        }
    }

    /** The texts the admin chat received so far. */
    static List<String> chat() {
        return hosts.received().stream()
                .filter(r -> ("/bot" + TG_TOKEN + "/sendMessage").equals(r.get("path")))
                .map(r -> (Map<?, ?>) r.get("sent"))
                .filter(sent -> TG_CHAT.equals(sent.get("chat_id")))
                .map(sent -> String.valueOf(sent.get("text")))
                .collect(Collectors.toList());
    }

    /** Waits up to the given seconds for a job running on its own thread. */
    static void await(int seconds, Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!Boolean.TRUE.equals(done.call())) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("not done within " + seconds + "s");
            }
            Thread.sleep(200);
        }
    }
}
