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
 * 代付记录 (one payout attempt of a withdrawal)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_logger_behalf")
public class BallLoggerBehalf extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 提现订单ID
     */
    private Long wid;
}
