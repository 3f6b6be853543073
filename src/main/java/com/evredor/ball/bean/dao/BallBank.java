package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 银行 (one bank of an area, with the code a payout gateway expects)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_bank")
public class BallBank extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 区域, matched against BallPayBehalf.areaId
     */
    private Long areaId;
    /**
     * 银行名称, as players enter it on their cards
     */
    private String bankName;
    /**
     * Bank name as the gateway spells it
     */
    private String bankCname;
    /**
     * 银行编码
     */
    private String bankCode;
}
