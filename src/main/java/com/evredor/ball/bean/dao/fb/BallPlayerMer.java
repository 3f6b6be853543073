package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.evredor.ball.bean.dao.BaseDAO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false)
@TableName("ball_player_mer")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BallPlayerMer extends BaseDAO implements Serializable {

    /**
     * MyBatis-Plus adds this to the update condition and increments it, so an update from a stale
     * copy changes no row.
     */
    @Version
    private Long version;
    private Long playerId; // 商户账号
    private String playerName; // 用户名
    private String merName; // 商户姓名或昵称
    private Long balance; // 当前金额
    private Long cumulativeBalance; // 累计充值
    private Long cumulativeSale; // 累计提现
    private Integer cumulativeCount; // 累计总单量
    private Integer failCount; // 累计失败单量

    /**
     * Returns null when cumulativeCount or failCount is null, so Jackson omits the field.
     * Jackson also serializes this as cumulativeSucc: 10 orders with 3 failed gives 7.
     */
    public Integer getCumulativeSucc(){
        if (cumulativeCount == null || failCount == null) {
            return null;
        }
        return cumulativeCount-failCount;
    }

    private Long cumulativeGain; // 累计收益
    private Long todayBalance; // 今日充值
    private Long todayGain; // 今日收益
    private Integer todayCount; // 今日单量

    private String superTree; // 上级树，存储商户id；
    private Integer step; // 当前步长，作为树是否走完的依据；

    private Integer status;
    private Long minBalance; // 收款额度下限，1000倍
    private Long maxBalance; // 收款额度上限，1000倍
    private Long frozenBalance; // 冻结额度，1000倍

    /**
     * These fields have no column and are never read from or written to the table.
     */
    @TableField(exist = false)
    private String areaCode;

    @TableField(exist = false)
    private Double changeMoney; // 填报金额

    @TableField(exist = false)
    private Integer changeType; // 1=充值 2=提现

    /**
     * Objects made with the builder leave order and orderTotal null; only the no-arg constructor
     * sets 0.
     */
    @TableField(exist = false)
    private Integer order=0; // 当前顺序

    @TableField(exist = false)
    private Integer orderTotal=0; // 总商户数

    @TableField(exist = false)
    private String payTypes; // 支持哪种支付类型

}
