package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 接口设置 (one row): the SMS providers and the Telegram bots.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_api_config")
public class BallApiConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
    private Integer smsApi;
    private Integer smsInterval;
    private Integer useOnce;
    private String smsServer;
    private String smsAppKey;
    private String smsSecretKey;
    private String smsKeyApp2;
    private String smsKeySecret2;
    private String smsMessage;
    private String smsMessageBcard;
    private String smsMessageBphone;
    private String smsServer2;
    private String smsAppKey2;
    private String smsSecretKey2;
    private String smsServer3;
    private String smsAppKey3;
    private String smsSecretKey3;
    private String smsServer4;
    private String smsAppKey4;
    private String smsSecretKey4;
    private String smsSign4;
    private Integer smsUnhold;
    private String smsUnholdMessage;
    private Integer smsVoice;
    private String smsVoiceServer;
    private String smsVoiceKey;
    private String smsVoiceSecret;
    private String smsVoiceLang;
    private String tg2Token;
    private String tg2Chat;
    private String todoWiToken;
    private String todoWiChat;
}
