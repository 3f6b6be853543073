/*
 * Starts one StandInHosts server per JVM, and for every application context overrides the Telegram
 * and odds server properties with that server's address. hosts() is synchronized and lazy, so both
 * this initializer and OpsContext get the same instance, whichever asks first.
 */
package com.evredor.ball.ops;

import java.net.BindException;
import java.util.Map;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

import standin.StandInHosts;

/**
 * Points Telegram and the odds API of every program the tests start at one stand-in, started once
 * (META-INF/spring.factories names this class). The programs stay up side by side and share the
 * Redis queues of the notices, so whichever of them sends a queued notice, it reaches that stand-in;
 * none reaches an outside host.
 */
public class OutsideHosts implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static StandInHosts hosts;

    static synchronized StandInHosts hosts() {
        // Starts at port 28460 and moves on by three after each BindException until a start
        // succeeds. Any other failure is rethrown as IllegalStateException.
        for (int port = 28460; hosts == null; port += 3) {
            try {
                hosts = StandInHosts.start(port);
            } catch (BindException taken) {
                // try the next three ports
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return hosts;
    }

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        String url = "http://127.0.0.1:" + hosts().port();
        // addFirst puts these values ahead of every other property source, so they win over the
        // application's own configuration.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("outside hosts",
                Map.of("some.tg-server", url, "some.odds-server", url)));
    }
}
