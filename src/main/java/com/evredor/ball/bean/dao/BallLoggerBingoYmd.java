/*
 * Maps one row of ball_logger_bingo_ymd for MyBatis-Plus, with the same Lombok and Jackson setup
 * as the other entities, so null fields are left out of JSON.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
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
@TableName("ball_logger_bingo_ymd")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BallLoggerBingoYmd implements Serializable {

    /**
     * Assigned by the database's auto-increment on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long money;

    private Long bingoMoney;

    /**
     * Held as plain text; no format is enforced here.
     */
    private String ymd;

    private Integer bingoCount;

}
