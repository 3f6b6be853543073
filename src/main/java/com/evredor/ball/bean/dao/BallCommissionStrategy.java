package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 返佣策略
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_commission_strategy")
public class BallCommissionStrategy extends BaseDAO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 返佣规则: JSON array of CommissionRules, level 0 the bettor, each further level one
     * superior up
     */
    private String rules;
    /**
     * 自动派发 1-是 (winnings rebates are then paid at once unless switchRebate is on)
     */
    private Integer automaticDistribution;
    /**
     * 1 流水返利 (on the stake) 2 彩金返利 (on the profit), as BallLoggerBack.type
     */
    private Integer type;
}
