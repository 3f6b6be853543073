package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>
 * 保险柜充值记录
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName(value = "ball_logger_safe_recharge", autoResultMap = true)
public class BallLoggerSafeRecharge extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String playerName;
    private String superTree;
    private Integer step;
    private String orderNo;
    /**
     * 支付通道ID
     */
    private Long payId;
    /**
     * 1.拉起订单 2.已充值 3.已到账 4.充值超时
     */
    private Integer status;
    /**
     * 充值金额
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
     * 优惠
     */
    private Long discount;

    /**
     * 支付地址: the gateway's answer (UrlAddress, the pay link), stored with the order as JSON
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private Map payUrl;
    @TableField(exist = false)
    private String moneyParam;
    @TableField(exist = false)
    private Integer moneyMin;
    @TableField(exist = false)
    private Integer moneyMax;
    @TableField(exist = false)
    private String begin;
    @TableField(exist = false)
    private String end;
}
