/*
 * Maps one C2C purchase from a merchant in ball_player_fb_order: buyer, merchant, amount, chosen
 * pay account, status, and the times the buyer paid and the merchant paid out. Fields marked exist
 * = false never reach SQL; they carry detail data, search filters or an admin action in and out of
 * the API. The two countdown getters derive the seconds left from the status, the matching start
 * time and timeout. Jackson serializes getters, so these countdowns appear as timeoutBuyer and
 * timeoutSaler in JSON output.
 */
package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A purchase from a merchant (玩家C2C订单).
 * Callers set id and createdAt through the builder, so those columns are declared here instead of
 * being inherited from BaseDAO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_player_fb_order")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BallPlayerFbOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO has the database assign the key when id is left null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 下单时间
     */
    private Long createdAt;
    private Long updatedAt;
    /**
     * 买家
     */
    private Long playerId;
    private String playerName;
    /**
     * 商户 (ball_player_mer id)
     */
    private Long merId;
    private String merName;
    private String superTree;
    /**
     * vipRank of the buyer
     */
    private Integer step;
    private String orderNo;
    /**
     * 交易金额
     */
    private Long money;
    /**
     * The pay account the buyer chose, and its pay name (交易方式).
     */
    private Long payId;
    private String payName;
    /**
     * 1.已下单 2.已付款 3.已出款 4.交易取消 5.交易超时
     */
    private Integer status;
    /**
     * 订单保留时间 (minutes), copied from the config when the order is made.
     */
    private Integer timeout;
    /**
     * 付款时间
     */
    private Long playerPay;
    /**
     * 放款时间
     */
    private Long merPayout;
    /**
     * 取消原因, or the admin who settled the order.
     */
    private String remark;

    /**
     * The chosen pay account, attached for the order detail.
     */
    @TableField(exist = false)
    private BallPlayerPayAccount payType;
    /**
     * 未读:0.无 1.有
     */
    @TableField(exist = false)
    private Integer unread;
    /**
     * Search filters: time 1.今日 2.昨天 3.七日 4.10日 5.30日, money range in display units,
     * begin and end as yyyy-MM-dd.
     */
    @TableField(exist = false)
    private Integer time;
    @TableField(exist = false)
    private Integer moneyMin;
    @TableField(exist = false)
    private Integer moneyMax;
    @TableField(exist = false)
    private String begin;
    @TableField(exist = false)
    private String end;
    /**
     * Admin action: 1 settle as paid, 2 settle as failed.
     */
    @TableField(exist = false)
    private Integer type;

    /**
     * 买家倒计时: seconds left to pay while the order is at status 1 (the order times out
     * timeout minutes after createdAt), else 0.
     */
    public long getTimeoutBuyer() {
        return remaining(1, createdAt);
    }

    /**
     * 卖家倒计时: seconds left to release while the order is at status 2 (it times out timeout
     * minutes after playerPay), else 0.
     */
    public long getTimeoutSaler() {
        return remaining(2, playerPay);
    }

    /**
     * For example, with timeout 15 and a start ten minutes ago: left = 900000 - 600000 = 300000
     * ms, so 300 seconds remain.
     */
    private long remaining(int atStatus, Long from) {
        // A null status, time or timeout, or any other status, gives 0 instead of failing on
        // unboxing, so the countdown only runs in the one status it belongs to.
        if (status == null || status != atStatus || from == null || timeout == null) {
            return 0;
        }
        // The 60000L literal makes the multiplication long, so a large timeout cannot overflow int
        // arithmetic.
        long left = from + timeout * 60000L - System.currentTimeMillis();
        // Converts to whole seconds with truncation, so 1999 ms left shows as 1. Zero or a
        // negative value means the deadline passed and shows 0.
        return left > 0 ? left / 1000 : 0;
    }
}
