/*
 * Maps one virtual currency address of a player in ball_virtual_currency, with a type, a status, a
 * mark and the admin who set that mark. The columns match BallWallet's one for one, and equals
 * leaves out the BaseDAO id and times.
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
 * 虚拟币 (a player's virtual currency address); same layout as BallWallet
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_virtual_currency")
public class BallVirtualCurrency extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String playerName;
    private String type;
    private String address;
    private Integer status;
    private Integer mark;
    private String operUser;
}
