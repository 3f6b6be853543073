/*
 * Records a phone number a player withdrew with in ball_withdrawal_phone, together with whether it
 * is confirmed and whether it was saved on the first withdrawal. equals ignores the BaseDAO
 * columns.
 */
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
 * 提现手机号 (a phone a player withdrew with)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_withdrawal_phone")
public class BallWithdrawalPhone extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String phone;
    /**
     * 1 safe, 0 new phone still to be confirmed
     */
    private Integer status;
    /**
     * 1 when saved on the player's first withdrawal
     */
    private Integer firstWi;
}
