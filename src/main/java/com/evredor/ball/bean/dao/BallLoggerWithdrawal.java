/*
 * Maps one withdrawal order of ball_logger_withdrawal: who asked, how much, the converted payout
 * amount and rate, the processing status, the payout gateway request and the operator. The
 * player's name, account type, tree and top user are stored on the row itself, which lets a query
 * filter on them without a join with ball_player. The class declares its own id and times rather
 * than extending BaseDAO.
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
 * 提现记录
 * </p>
 * Callers set id through the builder, so the shared columns are declared here instead of being
 * inherited from BaseDAO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_withdrawal")
public class BallLoggerWithdrawal implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
    private Long playerId;
    private String playerName;
    private Integer accountType;
    private String superTree;
    private String topUsername;
    private String ipAddr;
    private String orderNo;
    /**
     * 提现金额
     */
    private Long money;
    /**
     * 代付金额 and the rate it was converted at
     */
    private Long usdtMoney;
    /**
     * Kept as text, so the rate is stored exactly as written rather than passing through a
     * floating-point value.
     */
    private String usdtRate;
    /**
     * 1,2 待处理 4.成功 5.代付中 6.代付失败 8
     */
    private Integer status;
    /**
     * 代付通道ID, its order number and the time the request was sent
     */
    private Long behalfId;
    private String behalfNo;
    private Long behalfTime;
    private String remarkFail;
    /**
     * 操作人
     */
    private String oker;
}
