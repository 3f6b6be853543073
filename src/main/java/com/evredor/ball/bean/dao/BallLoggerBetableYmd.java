package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 下级每日累计额, one running total per superior and day
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_logger_betable_ymd")
public class BallLoggerBetableYmd extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Optimistic lock: updateById matches and increments it, so a stale update changes no row.
     */
    @Version
    private Long version;
    private Long playerId;
    private Long ymdStamp;
    private Long money;
}
