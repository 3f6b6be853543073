/*
 * Maps ball_player_invalid_mail: an email address, the player who gave it, and the validation
 * service's raw answer as text. With callSuper = false, equals ignores the BaseDAO id and times,
 * so two records with the same address, player and answer compare equal.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 注册邮箱限制表: an address the validation service judged unable to receive mail.
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_player_invalid_mail")
public class BallPlayerInvalidMail extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String email;
    private Long playerId;
    private String playerName;
    /**
     * The validation service's answer
     */
    private String res;
}
