/*
 * Entry point that starts the Spring Boot application with caching, servlet component scanning,
 * encrypted property support and scheduled tasks switched on.
 */
package com.evredor.ball;

import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Component scanning begins at this package, so beans outside com.evredor.ball are not picked up.
 */
@SpringBootApplication
@EnableCaching
@ServletComponentScan
@EnableEncryptableProperties
@EnableScheduling
public class OxoMainApplication {
    public static final long global_version = 637L;// 数据版本号
    public static final long html_version = 237L;// 前端数据版本号

    public static void main(String[] args) {
        SpringApplication.run(OxoMainApplication.class, args);
    }
}
