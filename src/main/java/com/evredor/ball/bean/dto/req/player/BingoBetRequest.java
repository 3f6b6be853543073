/*
 * Request body of one bingo draw: the mode and the stake.
 */
package com.evredor.ball.bean.dto.req.player;

import java.io.Serializable;

import lombok.Data;

@Data
public class BingoBetRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 0普通模式 1埋雷模式
     */
    private Integer model;
    /**
     * 抽奖金额, in display units.
     */
    private Integer money;
}
