/*
 * MyBatis-Plus entity for table ball_logger_team, with Lombok generating accessors, builder and
 * constructors. A static table turns the numeric status into its display label.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_team")
public class BallLoggerTeam extends BaseDAO implements Serializable {
    /**
     * Index 0 is unused so that status codes 1 to 3 map straight to their labels; for example,
     * status 2 returns 已结算.
     */
    private static String[] STATUS_STRING = {"", "未结算", "已结算", "已取消"};

    public static String getStatusString(int status) {
        // The array is indexed directly, so a status below 0 or above 3 throws
        // ArrayIndexOutOfBoundsException, and a null Integer unboxed at the call site throws
        // NullPointerException.
        return STATUS_STRING[status];
    }

    private static final long serialVersionUID = 1L;

    /**
     * 主键id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 玩家用户id
     */
    private Long playerId;

    /**
     * 玩家用户名称（用户名）
     */
    private String playerName;

    /**
     * 顶级管理用户名
     */
    private String topUsername;

    /**
     * 基数值
     */
    private Integer step;

    /**
     * 上级树，分层级关系，以基数为区别
     */
    private String superTree;

    /**
     * 奖励分值
     */
    private Long money;

    /**
     * 累计次数
     */
    private Integer counts;

    /**
     * 状态： 1 未结算  2 已结算  3 已取消
     */
    private Integer status;

    /**
     * 操作人
     */
    private String operUser;

    /**
     * exist = false keeps this and remark out of the mapped columns, so they are never persisted.
     */
    @TableField(exist = false)
    private String moneyParam;

    @TableField(exist = false)
    private String remark;

}
