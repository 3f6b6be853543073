/*
 * Maps ball_player_high, the list of high-value players, where each row shares its id with the
 * ball_player row it was copied from. The same class also serves as a search filter, in which
 * cumulativeTopUp means a threshold in whole units that has to be scaled before it can match
 * stored amounts. equals ignores the BaseDAO columns.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A high-value player, copied from ball_player by searchInsert. The row keeps the player's id as
 * its own id, so one id addresses both rows.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_player_high")
public class BallPlayerHigh extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    /**
     * The player's account status when the list was built.
     */
    private Integer status;
    /**
     * 1 whitelisted, 0 on the list.
     */
    private Integer highMark;
    /**
     * Stored in the smallest unit; as a search filter it is the threshold in whole units.
     */
    private Long cumulativeTopUp;
}
