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
 * 邮件发送记录: one attempt to send a mail, with what was sent and what the mail service answered.
 * </p>
 * Callers set createdAt through the builder, so the shared columns are declared here instead of
 * being inherited from BaseDAO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_mail")
public class BallLoggerMail implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
    private String email;
    private String playerName;
    /**
     * Request sent to the mail service (JSON) and its answer or error text
     */
    private String request;
    private String response;
    /**
     * Mail channel: ali or tx
     */
    private String mailName;
    /**
     * 1 sent, 0 failed
     */
    private Integer status;
}
