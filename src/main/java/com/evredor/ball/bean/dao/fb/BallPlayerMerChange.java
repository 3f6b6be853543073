/*
 * Holds one row of the ball_player_mer_change table for MyBatis-Plus, with twelve fields covering
 * the player, merchant, order, amounts, change type and remark. An instance can be made three
 * ways: the no-argument constructor followed by setters, the all-argument constructor, or the
 * nested builder, whose build() hands its collected values to the all-argument constructor. equals
 * and hashCode read every field through its getter. A row whose fields are changed after it is
 * placed in a HashSet or used as a HashMap key can therefore no longer be found there.
 */
package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

@TableName("ball_player_mer_change")
public class BallPlayerMerChange implements Serializable
{
    /**
     * Fixed at 1L so that serialized instances stay readable after compatible edits to the class;
     * changing it makes older serialized data fail to load.
     */
    private static final long serialVersionUID = 1L;

    /** 主键id **/
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /** 创建时间/下注时间 **/
    private Long createdAt;
    /** 用户ID **/
    private Long playerId;
    /** 商户号 **/
    private String merName;
    /** 用户账号 **/
    private String playerName;
    /** 上级树形 **/
    private String superTree;
    /** 订单号 **/
    private String orderNo;
    /** 操作金额 **/
    private Long changeMoney;
    /** 操作前余额 **/
    private Long initMoney;
    /** 操作后余额 **/
    private Long dnedMoney;

    /**
    * 交易类型
    */
    private Integer changeType;

    /** 备注 **/
    private String remark;

    /**
     * The argument order must match the order used in BallPlayerMerChangeBuilder.build(), which
     * passes values by position; if one changes, change the other. No value is checked, so any
     * argument may be null.
     */
    public BallPlayerMerChange(Long id, Long createdAt, Long playerId, String merName, String playerName, String superTree, String orderNo, Long changeMoney, Long initMoney, Long dnedMoney, Integer changeType, String remark) {
        this.id = id;
        this.createdAt = createdAt;
        this.playerId = playerId;
        this.merName = merName;
        this.playerName = playerName;
        this.superTree = superTree;
        this.orderNo = orderNo;
        this.changeMoney = changeMoney;
        this.initMoney = initMoney;
        this.dnedMoney = dnedMoney;
        this.changeType = changeType;
        this.remark = remark;
    }

    /**
     * Creates an instance with every field null, for code that instantiates the row first and then
     * fills it through the setters.
     */
    public BallPlayerMerChange() {}

    public Long getId() {
        return id;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getPlayerId() {
        return playerId;
    }

    public String getMerName() {
        return merName;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getSuperTree() {
        return superTree;
    }

    public String getOrderNo() {
        return orderNo;
    }

    /**
     * The amount fields are boxed Long values, so callers doing arithmetic on them must handle
     * null; none of the setters check that the amounts agree with each other.
     */
    public Long getChangeMoney() {
        return changeMoney;
    }

    public Long getInitMoney() {
        return initMoney;
    }

    public Long getDnedMoney() {
        return dnedMoney;
    }

    public Integer getChangeType() {
        return changeType;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setPlayerId(Long playerId) {
        this.playerId = playerId;
    }

    public void setMerName(String merName) {
        this.merName = merName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setSuperTree(String superTree) {
        this.superTree = superTree;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setChangeMoney(Long changeMoney) {
        this.changeMoney = changeMoney;
    }

    public void setInitMoney(Long initMoney) {
        this.initMoney = initMoney;
    }

    public void setDnedMoney(Long dnedMoney) {
        this.dnedMoney = dnedMoney;
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Compares the two objects field by field in declaration order and returns false at the first
     * difference.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BallPlayerMerChange)) return false;
        final BallPlayerMerChange other = (BallPlayerMerChange) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to accept only its own type.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Null-safe comparison: two null values count as equal, and a null on only one side means
        // the objects differ.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$createdAt = this.getCreatedAt();
        final Object other$createdAt = other.getCreatedAt();
        if (this$createdAt == null ? other$createdAt != null : !this$createdAt.equals(other$createdAt)) return false;
        final Object this$playerId = this.getPlayerId();
        final Object other$playerId = other.getPlayerId();
        if (this$playerId == null ? other$playerId != null : !this$playerId.equals(other$playerId)) return false;
        final Object this$merName = this.getMerName();
        final Object other$merName = other.getMerName();
        if (this$merName == null ? other$merName != null : !this$merName.equals(other$merName)) return false;
        final Object this$playerName = this.getPlayerName();
        final Object other$playerName = other.getPlayerName();
        if (this$playerName == null ? other$playerName != null : !this$playerName.equals(other$playerName)) return false;
        final Object this$superTree = this.getSuperTree();
        final Object other$superTree = other.getSuperTree();
        if (this$superTree == null ? other$superTree != null : !this$superTree.equals(other$superTree)) return false;
        final Object this$orderNo = this.getOrderNo();
        final Object other$orderNo = other.getOrderNo();
        if (this$orderNo == null ? other$orderNo != null : !this$orderNo.equals(other$orderNo)) return false;
        final Object this$changeMoney = this.getChangeMoney();
        final Object other$changeMoney = other.getChangeMoney();
        if (this$changeMoney == null ? other$changeMoney != null : !this$changeMoney.equals(other$changeMoney))
            return false;
        final Object this$initMoney = this.getInitMoney();
        final Object other$initMoney = other.getInitMoney();
        if (this$initMoney == null ? other$initMoney != null : !this$initMoney.equals(other$initMoney)) return false;
        final Object this$dnedMoney = this.getDnedMoney();
        final Object other$dnedMoney = other.getDnedMoney();
        if (this$dnedMoney == null ? other$dnedMoney != null : !this$dnedMoney.equals(other$dnedMoney)) return false;
        final Object this$changeType = this.getChangeType();
        final Object other$changeType = other.getChangeType();
        if (this$changeType == null ? other$changeType != null : !this$changeType.equals(other$changeType))
            return false;
        final Object this$remark = this.getRemark();
        final Object other$remark = other.getRemark();
        if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) return false;
        return true;
    }

    /**
     * A subclass that adds state can override this to accept only its own type. A base instance
     * and a subclass instance then never compare equal in either direction.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof BallPlayerMerChange;
    }

    /**
     * Folds each field's hash into the result as result * 59 + hash, using 43 for a null field, in
     * the same field order as equals. For example, with only id = 1L set, Long.hashCode(1) is 1,
     * so the result becomes 1 * 59 + 1 = 60; the next field, createdAt, is null and gives 60 * 59
     * + 43 = 3583. The int arithmetic wraps silently on overflow. Objects that are equal always
     * get the same hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $createdAt = this.getCreatedAt();
        result = result * PRIME + ($createdAt == null ? 43 : $createdAt.hashCode());
        final Object $playerId = this.getPlayerId();
        result = result * PRIME + ($playerId == null ? 43 : $playerId.hashCode());
        final Object $merName = this.getMerName();
        result = result * PRIME + ($merName == null ? 43 : $merName.hashCode());
        final Object $playerName = this.getPlayerName();
        result = result * PRIME + ($playerName == null ? 43 : $playerName.hashCode());
        final Object $superTree = this.getSuperTree();
        result = result * PRIME + ($superTree == null ? 43 : $superTree.hashCode());
        final Object $orderNo = this.getOrderNo();
        result = result * PRIME + ($orderNo == null ? 43 : $orderNo.hashCode());
        final Object $changeMoney = this.getChangeMoney();
        result = result * PRIME + ($changeMoney == null ? 43 : $changeMoney.hashCode());
        final Object $initMoney = this.getInitMoney();
        result = result * PRIME + ($initMoney == null ? 43 : $initMoney.hashCode());
        final Object $dnedMoney = this.getDnedMoney();
        result = result * PRIME + ($dnedMoney == null ? 43 : $dnedMoney.hashCode());
        final Object $changeType = this.getChangeType();
        result = result * PRIME + ($changeType == null ? 43 : $changeType.hashCode());
        final Object $remark = this.getRemark();
        result = result * PRIME + ($remark == null ? 43 : $remark.hashCode());
        return result;
    }

    /**
     * Includes every field, remark included, and prints null fields as "null".
     */
    public String toString() {
        return "BallPlayerMerChange(id=" + this.getId() + ", createdAt=" + this.getCreatedAt() + ", playerId=" + this.getPlayerId() + ", merName=" + this.getMerName() + ", playerName=" + this.getPlayerName() + ", superTree=" + this.getSuperTree() + ", orderNo=" + this.getOrderNo() + ", changeMoney=" + this.getChangeMoney() + ", initMoney=" + this.getInitMoney() + ", dnedMoney=" + this.getDnedMoney() + ", changeType=" + this.getChangeType() + ", remark=" + this.getRemark() + ")";
    }

    /**
     * Returns a fresh builder whose fields all start as null.
     */
    public static BallPlayerMerChangeBuilder builder() {
        return new BallPlayerMerChangeBuilder();
    }

    /**
     * A mutable holder with one field for each entity field. Values stay set after build(), so
     * calling build() again or reusing the builder carries the earlier values into the next
     * object.
     */
    public static class BallPlayerMerChangeBuilder {
        private Long id;
        private Long createdAt;
        private Long playerId;
        private String merName;
        private String playerName;
        private String superTree;
        private String orderNo;
        private Long changeMoney;
        private Long initMoney;
        private Long dnedMoney;
        private Integer changeType;
        private String remark;

        /**
         * Package-private, so code outside this package gets a builder only through
         * BallPlayerMerChange.builder().
         */
        BallPlayerMerChangeBuilder() {
        }

        /**
         * Each setter stores its value and returns the same builder for chaining; setting a field
         * twice keeps the last value.
         */
        public BallPlayerMerChange.BallPlayerMerChangeBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder createdAt(final Long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder playerId(final Long playerId) {
            this.playerId = playerId;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder merName(final String merName) {
            this.merName = merName;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder playerName(final String playerName) {
            this.playerName = playerName;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder superTree(final String superTree) {
            this.superTree = superTree;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder orderNo(final String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder changeMoney(final Long changeMoney) {
            this.changeMoney = changeMoney;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder initMoney(final Long initMoney) {
            this.initMoney = initMoney;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder dnedMoney(final Long dnedMoney) {
            this.dnedMoney = dnedMoney;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder changeType(final Integer changeType) {
            this.changeType = changeType;
            return this;
        }

        public BallPlayerMerChange.BallPlayerMerChangeBuilder remark(final String remark) {
            this.remark = remark;
            return this;
        }

        /**
         * Performs no checks; any field never set is passed on as null.
         */
        public BallPlayerMerChange build() {
            return new BallPlayerMerChange(this.id, this.createdAt, this.playerId, this.merName, this.playerName, this.superTree, this.orderNo, this.changeMoney, this.initMoney, this.dnedMoney, this.changeType, this.remark);
        }

        /**
         * Reports the builder's current values, which helps when debugging a partly filled
         * builder.
         */
        public String toString() {
            return "BallPlayerMerChange.BallPlayerMerChangeBuilder(id=" + this.id + ", createdAt=" + this.createdAt + ", playerId=" + this.playerId + ", merName=" + this.merName + ", playerName=" + this.playerName + ", superTree=" + this.superTree + ", orderNo=" + this.orderNo + ", changeMoney=" + this.changeMoney + ", initMoney=" + this.initMoney + ", dnedMoney=" + this.dnedMoney + ", changeType=" + this.changeType + ", remark=" + this.remark + ")";
        }
    }
}
