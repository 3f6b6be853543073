/*
 * MyBatis-Plus entity for table ball_player_potentiality, holding a player id and a players
 * string; unknown JSON properties are ignored when it is read.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("ball_player_potentiality")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BallPlayerPotentiality extends BaseDAO {
    private Long playerId;
    private String players;
    /**
     * The added flag is not a table column, so MyBatis-Plus leaves it out of generated SQL.
     */
    @TableField(exist = false)
    private boolean added;
}
