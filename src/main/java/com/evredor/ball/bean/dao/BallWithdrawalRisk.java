/*
 * Maps one row of the ball_withdrawal_risk table through MyBatis-Plus, with Lombok generating
 * accessors, builder and constructors. The eight risk-condition integers feed both a summed score
 * and per-condition 0/1 flags, while the six security items and face fields stay out of that
 * score. Image columns hold comma-separated lists that the array getters split.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@TableName("ball_withdrawal_risk")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class BallWithdrawalRisk {
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the key on insert, so a built object normally leaves it null.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private Long playerId;

    /**
     * 玩家名字
     */
    private String playerName;

    /**
     * 玩家所属的代理ID
     */
    private Long topId;

    /**
     * 风控条件1非本人操作
     */
    private Integer notMy;
    /**
     * 风控条件2次数超过
     */
    private Integer notMyCount;
    /**
     * 风控条件3出入比例
     */
    private Integer wiRe;
    /**
     * 风控条件4出入比例MAX
     */
    private Integer wiMax;
    /**
     * 风控条件5盈利金额
     */
    private Integer win;
    /**
     * 风控条件6入款金额
     */
    private Integer reBig;
    /**
     * 风控条件7出款金额
     */
    private Integer wiBig;
    /**
     * 风控条件8其他
     */
    private Integer others;

    /**
     * 安全项1绑定帐户
     */
    private Integer secure1;
    /**
     * 安全项2绑定手机
     */
    private Integer secure2;
    /**
     * 安全项3绑定邮箱
     */
    private Integer secure3;
    /**
     * 安全项4登录密码
     */
    private Integer secure4;
    /**
     * 安全项5回答问题
     */
    private Integer secure5;
    /**
     * 安全项6回答错误
     */
    private Integer secure6;

    /**
     * 脸部认证照片
     */
    private String faceImg;
    /**
     * 是否脸部验证
     */
    private String faceId;
    /**
     * 水单图片
     */
    private String waterImgs;
    /**
     * 身份证图片
     */
    private String identityImgs;
    /***
     * 提款风控第二张照片
     */
    private String faceImg2;

    private String faceVideo;

    private String faceVideoRead;

    /**
     * These two are not columns, so MyBatis-Plus skips them in generated SQL and they stay null
     * unless code sets them.
     */
    @TableField(exist = false)
    private String topUser;
    @TableField(exist = false)
    private String puser;

    /**
     * 获取总分去掉脸部认证及水单分数
     */
    public Integer getScore(){
        // Each Integer is unboxed, so any null risk field throws NullPointerException; with
        // notMy=1, wiRe=2 and the rest 0 the score is 3.
        return notMy+notMyCount+wiRe+wiMax+win+reBig+wiBig+others;
    }


    public String[] getWaterImgsArr(){
        // Null, empty or whitespace-only input gives an empty array instead of one blank element;
        // "a.jpg,b.jpg" gives two entries.
        if(StringUtils.isBlank(waterImgs)){
            return new String[0];
        }
        return waterImgs.split(",");
    }

    public String[] getIdentityImgsArr(){
        if(StringUtils.isBlank(identityImgs)){
            return new String[0];
        }
        return identityImgs.split(",");
    }

    public String[] getFaceImgsArr(){
        if(StringUtils.isBlank(faceImg)){
            return new String[0];
        }
        return faceImg.split(",");
    }

    public String[] getFaceImgs2Arr(){
        if(StringUtils.isBlank(faceImg2)){
            return new String[0];
        }
        return faceImg2.split(",");
    }


    /**
     * 检查 风控条件1非本人操作
     */
    public Integer getNotMyCheck(){
        // Any value above zero counts as triggered, so 3 gives 1 and zero or negatives give 0; a
        // null field throws on unboxing.
        return notMy > 0 ? 1 : 0;
    }
    /**
     * The remaining checks follow the same rule; others has no check.
     */
    public Integer getNotMyCountCheck(){
        return notMyCount > 0 ? 1 : 0;
    }
    public Integer getWiReCheck(){
        return wiRe > 0 ? 1 : 0;
    }
    public Integer getWiMaxCheck(){
        return wiMax > 0 ? 1 : 0;
    }
    public Integer getWinCheck(){
        return win > 0 ? 1 : 0;
    }
    public Integer getReBigCheck(){
        return reBig > 0 ? 1 : 0;
    }
    public Integer getWiBigCheck(){
        return wiBig > 0 ? 1 : 0;
    }
}
