/*
 * Serializable Lombok bean: @Data supplies the accessors, equals and hashCode, and the fixed
 * serialVersionUID keeps earlier stored entries readable while the fields stay compatible.
 */
package com.evredor.ball.bean.dto.model;

import lombok.Data;

import java.io.Serializable;

/**
 * One prize of a shuffled draw pool kept as a Redis list; amounts are in display units.
 */
@Data
public class BingoItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Wheel sector of the prize, sent to the client.
     */
    private Integer index;
    /**
     * Stake of the draw.
     */
    private Integer money;
    private Integer bingoMoney;
    private Integer model;
}
