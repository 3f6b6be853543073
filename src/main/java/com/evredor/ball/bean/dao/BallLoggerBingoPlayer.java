/*
 * Maps one row of ball_logger_bingo_player for MyBatis-Plus; Lombok supplies accessors,
 * constructors, a builder and field-by-field equality, and Jackson ignores unknown properties and
 * omits nulls.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
@TableName("ball_logger_bingo_player")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BallLoggerBingoPlayer implements Serializable {

    /**
     * Null until the database's auto-increment fills it on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * Optimistic-lock column; with MyBatis-Plus's optimistic-lock interceptor, updates match on
     * this value and increment it.
     */
    @Version
    private Long version;

    private Long playerId;

    private String playerName;

    private Long money1;

    private Long bingoMoney1;

    private Integer bingoCount1;

    private Long money2;

    private Long bingoMoney2;

    private Integer bingoCount2;

    private String superTree;

    private Integer step;

    /**
     * Not a column, so inserts and queries skip it, though it still takes part in JSON, equals and
     * hashCode.
     */
    @TableField(exist = false)
    private Integer model;

    @TableField(exist = false)
    private String sortColumn;
}
