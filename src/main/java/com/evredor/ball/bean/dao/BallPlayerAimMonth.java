/*
 * Holds one row of the ball_player_aim_month table, with id filled by the database's
 * auto-increment through MyBatis-Plus; Jackson skips unknown properties when reading and null
 * fields when writing.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

@TableName("ball_player_aim_month")

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode
@ToString

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BallPlayerAimMonth implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long playerId;

    private Integer step;

    private String playerName;

    private String superTree;

    private Integer aims;

    private String ymd;

    public String getAimDays() {
        // A null aims throws NullPointerException here, and Jackson treats this getter as an
        // aimDays property, so serializing such a row fails as well.
        return aims.toString();
    }

}
