/*
 * Maps one row of ball_logger_calendar for MyBatis-Plus; Lombok generates accessors, constructors
 * and a builder, and Jackson ignores unknown properties and skips nulls.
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
@TableName("ball_logger_calendar")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BallLoggerCalendar implements Serializable {

    /**
     * Assigned by the database's auto-increment on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long playerId;

    /**
     * Boxed Long, so it may be null and is then left out of JSON output.
     */
    private Long ymdStamp;

    private String dayView;

}
