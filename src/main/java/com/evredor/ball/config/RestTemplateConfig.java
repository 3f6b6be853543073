/*
 * Provides the shared RestTemplate for outgoing HTTP calls, built on HttpURLConnection. It limits
 * connecting to 10 seconds and reading to 30 seconds, because without limits a call to a stalled
 * host could wait indefinitely.
 */
package com.evredor.ball.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10000);
        factory.setReadTimeout(30000);
        return new RestTemplate(factory);
    }
}
