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
 * 充值佣金配置 (single row)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_commission_recharge")
public class BallCommissionRecharge extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 1 pays recharge commission when a deposit is credited
     */
    private Integer modelType;
}
