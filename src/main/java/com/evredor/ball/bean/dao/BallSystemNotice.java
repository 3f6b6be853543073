/*
 * Maps ball_system_notice with only the id and times inherited from BaseDAO. It has no builder, so
 * it is made through the no-argument constructor and setters, and equals includes the inherited
 * columns.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 通知
 * </p>
 * Named by its service interface only; nothing reads or sets a column of its own yet.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_system_notice")
public class BallSystemNotice extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;
}
