package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>
 * 充值记录
 * </p>
 * Callers set id, createdAt and updatedAt through the builder, so those columns are declared here
 * instead of being inherited from BaseDAO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "ball_logger_recharge", autoResultMap = true)
public class BallLoggerRecharge implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    /**
     * 到账时间
     */
    private Long updatedAt;
    private Long playerId;
    private Integer accountType;
    private String username;
    private Long userId;
    private String superTree;
    /**
     * 层级 (vipRank of the player)
     */
    private Integer step;
    private String topUsername;
    private String firstUsername;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 支付通道ID
     */
    private Long payId;
    private String payName;
    /**
     * 支付类型 (payTypeOnff of the channel), 1 is USDT
     */
    private Integer type;
    /**
     * 1.拉起订单 2.已支付 3.已到账 4.超时
     */
    private Integer status;
    /**
     * 下单金额
     */
    private Long money;
    /**
     * 实际支付金额
     */
    private Long moneyReal;
    /**
     * 转系统金额
     */
    private Long moneySys;
    /**
     * 优惠金额
     */
    private Long moneyDiscount;

    /**
     * 支付地址: the gateway's answer (UrlAddress, the pay link), stored with the order as JSON
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private Map payUrl;
    /**
     * 补单金额 (whole units, as text)
     */
    @TableField(exist = false)
    private String moneyParam;
    @TableField(exist = false)
    private Integer moneyMin;
}
