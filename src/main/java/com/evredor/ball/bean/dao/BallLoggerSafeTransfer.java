package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 保险柜转账记录
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_logger_safe_transfer")
public class BallLoggerSafeTransfer extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    private String playerName;
    private String superTree;
    private Integer step;
    /**
     * 转入账户
     */
    private String aimName;
    /**
     * 转账金额 (system units)
     */
    private Long money;
    private String orderNo;

    @TableField(exist = false)
    private Integer moneyMin;
    @TableField(exist = false)
    private Integer moneyMax;
    @TableField(exist = false)
    private String begin;
    @TableField(exist = false)
    private String end;
}
