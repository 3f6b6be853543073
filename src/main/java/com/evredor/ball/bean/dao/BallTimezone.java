/*
 * Maps one region of ball_timezone: a name and an on/off status, plus the BaseDAO columns, which
 * take part in equals because of callSuper = true.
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
 * 时区/地区
 * </p>
 * The row with status 1 is the one in use; its name is the country an IP is expected to resolve
 * to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_timezone")
public class BallTimezone extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compared with the country an IP lookup returns, so it has to be spelled the way that lookup
     * spells it.
     */
    private String name;
    /**
     * 1 启用, 0 停用
     */
    private Integer status;
}
