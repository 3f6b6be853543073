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
 * 赛事赔率
 * </p>
 * One score line of a game. gameType 1 is judged on the half-time score, 2 on the full-time
 * score. A score of "*" means only the other side's goals count. lossPerCent is paid on a
 * straight bet, antiPerCent on a reverse bet.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_game_loss_per_cent")
public class BallGameLossPerCent extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long gameId;
    private Integer gameType;
    private String scoreHome;
    private String scoreAway;
    private String lossPerCent;
    private String antiPerCent;
}
