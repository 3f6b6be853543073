/*
 * Single-bean configuration. The exporter scans for @ServerEndpoint classes once the context
 * starts, so adding an endpoint needs only the annotation, and removing this bean would leave the
 * endpoints unregistered.
 */
package com.evredor.ball.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Registers the @ServerEndpoint beans (the merchant chat) with the embedded container.
 */
@Configuration
public class WebSocketConfig {

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
