/*
 * Maps one row of ball_logger_sms for MyBatis-Plus, recording a single SMS attempt: the target
 * phone and player, the raw text sent and received, the channel, and whether the message went out.
 * Lombok supplies the accessors, equals over every column, the builder and both constructors, and
 * the class does not extend BaseDAO.
 */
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
 * <p>
 * 短信发送记录: one attempt to send an SMS, with what was sent and what the SMS server answered.
 * </p>
 * Callers set createdAt through the builder, so the shared columns are declared here instead of
 * being inherited from BaseDAO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_sms")
public class BallLoggerSms implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With IdType.AUTO, the database's auto-increment assigns the key when id is left null on
     * insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
    private String phone;
    private String playerName;
    /**
     * Request sent to the SMS server and its answer
     */
    private String request;
    private String response;
    /**
     * SMS channel name
     */
    private String smsName;
    /**
     * 1 sent, 0 failed
     */
    private Integer status;
}
