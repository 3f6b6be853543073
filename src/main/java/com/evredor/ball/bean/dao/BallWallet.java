/*
 * Maps one crypto address of a player in ball_wallet, with its coin type, a usable flag, a read
 * mark for the back office and the admin who last set that mark. A deletion is stored as mark 2,
 * so the row stays in the table, and equals leaves out the BaseDAO id and times.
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
 * 钱包地址 (a player's crypto wallet address)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_wallet")
public class BallWallet extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String playerName;
    /**
     * 币种/链 (for example USDT-TRC20)
     */
    private String type;
    private String address;
    /**
     * 1 usable, 0 disabled
     */
    private Integer status;
    /**
     * 1 unread by the back office (new or changed by the player), 0 read, 2 deleted
     */
    private Integer mark;
    /**
     * Admin who last marked the row
     */
    private String operUser;
}
