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

/**
 * <p>
 * 账变记录
 * </p>
 * Callers build rows with id and createdAt through the builder, so those columns are declared here
 * instead of being inherited from BaseDAO.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_balance_change")
public class BallBalanceChange implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    /**
     * 会员自增ID
     */
    private Long playerId;
    /**
     * 会员账号类型
     */
    private Integer accountType;
    /**
     * 会员对外ID
     */
    private Long userId;
    /**
     * 直属上级ID
     */
    private Long parentId;
    /**
     * 会员名
     */
    private String username;
    /**
     * 上级线
     */
    private String superTree;
    /**
     * 变化之前的余额
     */
    private Long initMoney;
    /**
     * 变化的金额
     */
    private Long changeMoney;
    /**
     * 变化之后的余额
     */
    private Long dnedMoney;
    /**
     * 账变类型, see TYPES
     */
    private Integer balanceChangeType;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 备注
     */
    private String remark;

    /**
     * 运营报表: 保险柜(或商户)充值合计, filled in by the statisOperate reports
     */
    @TableField(exist = false)
    private Long safeRecharge;
    /**
     * 运营报表: 保险柜转账合计
     */
    @TableField(exist = false)
    private Long safeTransfer;

    /**
     * Labels by balanceChangeType code; a blank entry is a code with no known label.
     */
    public static final String[] TYPES = {"", "USDT充值", "", "", "中奖", "彩金返利", "", "", "", "", "",
            "充值", "提现", "保本退回", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "充值退水", "充值优惠", "抽奖", "抽奖中奖", "", "", "", "保险柜划转", "团队奖励"};

    /**
     * Label of this row's balanceChangeType; codes without a label read as "类型N".
     */
    public String getTypeStr() {
        int type = balanceChangeType == null ? 0 : balanceChangeType;
        if (type > 0 && type < TYPES.length && !TYPES[type].isEmpty()) {
            return TYPES[type];
        }
        return "类型" + type;
    }
}
