/*
 * Holds one row of the ball_bingo_config table as a MyBatis-Plus entity, with Lombok generating
 * accessors, equality, constructors and a builder; every field is a nullable wrapper type.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@TableName("ball_bingo_config")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BallBingoConfig extends BaseDAO implements Serializable {

    /**
     * Fixed so serialized instances stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 1.假单 0.真单
     */
    private Integer model;
    /**
     * 开关
     */
    private Integer open;
    private Integer showh5;
    private String oddsConfig0;
    private String oddsConfig1;
    private String symbol;
    private Integer autoMin;
    private String autoAdd;
    private Integer autoOn;
    private Integer dayMax;
    private String dayMaxMsg;


}
