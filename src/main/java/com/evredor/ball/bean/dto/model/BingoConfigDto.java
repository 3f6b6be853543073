/*
 * Holds bingo settings as nullable Integers; unboxing an unset field throws.
 */
package com.evredor.ball.bean.dto.model;

import lombok.Data;

@Data
public class BingoConfigDto {

    private Integer money; // 下注金额

    private Integer count; // 玩家个数

    private Integer bingoMoney;

}
