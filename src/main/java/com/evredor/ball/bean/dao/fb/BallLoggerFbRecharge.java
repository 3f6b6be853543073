/*
 * Holds one recharge log row of the ball_logger_fb_recharge table as a MyBatis-Plus entity,
 * tracking a player's top-up from the amount typed in, through the system-read amount and bonus,
 * to the final amount, with order number and payment status. Fields marked exist = false are not
 * columns: they carry payment options, amount limits, a begin/end pair and a money parameter
 * alongside the row.
 */
package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.bean.dao.BaseDAO;
import com.evredor.ball.utils.JsonUtil;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * (BallLoggerFbRecharge)实体类
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = false)
@TableName("ball_logger_fb_recharge")
public class BallLoggerFbRecharge extends BaseDAO implements Serializable {
    private static final long serialVersionUID = 1L;
    //会员ID
    private Long playerId;
    //会员名称
    private String playerName;
    //充值用户填写金额
    private Long money;
    //实际金额（系统读取或计算后的真实到账金额）
    private Long moneySys;
    //最终金额（调整赠加金额后最终金额）放在additional中
    private Long moneyReal;
    //赠送金额
    private Long discount;
    //充值金额状态（2.系统读取充值金额 1.用户填写充值金额  3.管理员直接存入）
    private Integer step;
    //支持href
    private String superTree;
    //订单号
    private String orderNo;
    //状态[10.请求已完成  20.请求待支付 30.支付中 40.支付完成 50.支付取消 100.支付失败]
    private Integer status;
    //充值金额选项
    @TableField(exist = false)
    private Map payUrl;
    //支持最小金额
    @TableField(exist = false)
    private Integer moneyMin;
    //支持最大金额
    @TableField(exist = false)
    private Integer moneyMax;
    /**
     * Not mapped to a column; begin and end are kept as plain strings and are not parsed here.
     */
    @TableField(exist = false)
    private String begin;
    @TableField(exist = false)
    private String end;

    @TableField(exist = false)
    private String moneyParam;

    /**
     * Replaces the Lombok-generated toString with JSON from JsonUtil, and returns the literal "{}"
     * if serialization throws.
     */
    @Override
    public String toString() {
        try {
            return JsonUtil.toJson(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "{}";
        }
    }

}
