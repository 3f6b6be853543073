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
 * 返利每日统计, one row per player, day and type
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_logger_back_ymd")
public class BallLoggerBackYmd extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String ymd;
    /**
     * 2 日汇总
     */
    private Integer type;
    private Long money;
}
