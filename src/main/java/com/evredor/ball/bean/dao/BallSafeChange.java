/*
 * Maps one row of the ball_safe_change table, a single safe balance change with its amount before
 * and after, through MyBatis-Plus, with Lombok generating accessors, constructors and a builder.
 * The static TYPES table and getTypeStr turn the changeType code into its label.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 保险柜资产变化表
 * </p>
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
@TableName("ball_safe_change")
public class BallSafeChange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database generates id on insert, so leave it unset when building a new record.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    /**
     * 唯一订单号
     */
    private String orderNo;
    /**
     * 会员自增ID
     */
    private Long playerId;
    /**
     * 会员名
     */
    private String playerName;
    /**
     * 上级线
     */
    private String superTree;
    /**
     * 长龙层级
     */
    private Integer step;
    /**
     * 变化的金额
     */
    private Long changeMoney;
    /**
     * 变化之前的数据
     */
    private Long initMoney;
    /**
     * 变化之后的数据
     */
    private Long dnedMoney;
    /**
     * 资产变化的类型
     * 1-充值 2-转账 3-充值优惠 4-划转 5-充值补偿 6-人工
     */
    private Integer changeType;
    /**
     * Index 0 is an empty placeholder, so each changeType code indexes its own label directly:
     * code 2 reads TYPES[2], the transfer label.
     */
    public static final String[] TYPES={"","充值","转账","充值优惠","划转","充值补偿","人工"};

    /**
     * There is no bounds check: a code below 0 or above 6 throws ArrayIndexOutOfBoundsException,
     * and code 0 returns the empty string.
     */
    public static String getTypeStr(int type){
        return TYPES[type];
    }
    /**
     * 备注
     */
    private String remark;
}
