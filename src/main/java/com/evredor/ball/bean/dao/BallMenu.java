/*
 * Maps one back-office menu entry of ball_menu and inherits id and times from BaseDAO. With
 * callSuper = true, equals and hashCode include those inherited columns, so two entries with the
 * same name under the same parent still differ when their ids do.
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
 * 后台菜单
 * </p>
 * A top-level entry has parentId 0; isMenu orders the top-level entries.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_menu")
public class BallMenu extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the id of another ball_menu row, and all children of one entry share that value.
     */
    private Long parentId;
    private String menuName;
    private Integer isMenu;
}
