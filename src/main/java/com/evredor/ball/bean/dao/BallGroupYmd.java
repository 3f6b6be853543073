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
 * 分组日记录, one row per player, day and type
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_group_ymd")
public class BallGroupYmd extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String playerName;
    private String ymd;
    private Integer type;
}
