package com.evredor.ball.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of this server from application.yml (prefix "some"). apiSwitch set means the payment
 * channels take the test-recharge path; the sms values override the ones in the api config row.
 */
@Data
@Component
@ConfigurationProperties(prefix = "some")
public class SomeConfig {
    private String apiKey;
    private String openKey;
    private String apiSwitch;
    private Integer mainServer;
    private String serverName;
    private String smsServer;
    private String smsAppKey;
    private String smsSecretKey;
    private String smsKeyApp2;
    private String smsKeySecret2;
    private String smsMessage;
    private String smsMessageBcard;
    private String smsMessageBphone;
}
