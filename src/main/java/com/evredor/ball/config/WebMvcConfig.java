/*
 * Registers the three interceptors for their paths. They are declared as @Bean methods so that
 * Spring creates them and can inject their fields.
 */
package com.evredor.ball.config;

import com.evredor.ball.interceptor.AdminIpRequestInterceptor;
import com.evredor.ball.interceptor.AdminOperRequestInterceptor;
import com.evredor.ball.interceptor.PlayerFinishInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Admin requests (/ball/**) pass the IP whitelist, then the operation log; the operations
 * endpoints (/test/**) are logged too. Player requests (/player/**) pass the game-finish check,
 * except the gateways' payment notices.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Bean
    public AdminIpRequestInterceptor adminIpRequestInterceptor() {
        return new AdminIpRequestInterceptor();
    }

    @Bean
    public AdminOperRequestInterceptor adminOperRequestInterceptor() {
        return new AdminOperRequestInterceptor();
    }

    @Bean
    public PlayerFinishInterceptor playerFinishInterceptor() {
        return new PlayerFinishInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Inside this @Configuration class, calling a @Bean method returns the container's single
        // instance, not a new object. Registration order is run order, so the IP check comes
        // before the operation log, and a request it stops never reaches the log's preHandle.
        registry.addInterceptor(adminIpRequestInterceptor()).addPathPatterns("/ball/**");
        registry.addInterceptor(adminOperRequestInterceptor()).addPathPatterns("/ball/**", "/test/**");
        // The callback paths are excluded so gateway notices reach their controller without the
        // game-finish check.
        registry.addInterceptor(playerFinishInterceptor()).addPathPatterns("/player/**")
                .excludePathPatterns("/player/pay/callback/**");
    }
}
