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
 * 存款策略 (a discount or rebate granted on a deposit)
 * </p>
 * depositPolicyType: 0 first deposit discount (充值优惠, once per player), 4 second deposit rebate,
 * 8 rebate on every deposit (both 充值退水).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_deposit_policy")
public class BallDepositPolicy extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer depositPolicyType;
    /**
     * The channel it applies to; 0 for every channel
     */
    private Long payId;
    /**
     * Percent of the deposit (a decimal string), and whole money units added on top
     */
    private String rate;
    private String fixed;
    /**
     * Smallest deposit it applies to, in the smallest money unit
     */
    private Long minMoney;
    /**
     * 1 pays at once, 0 waits for an admin
     */
    private Integer autoSettlement;
    /**
     * 1 on, 0 off
     */
    private Integer status;
}
