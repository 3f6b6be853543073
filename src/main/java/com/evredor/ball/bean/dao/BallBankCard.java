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
 * 玩家银行卡 (a payout account of a player)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_bank_card")
public class BallBankCard extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long playerId;
    /**
     * 持卡人 and card (or wallet) number
     */
    private String cardName;
    private String cardNumber;
    private String bankName;
    /**
     * -1 marks a mobile wallet, whose provider name is kept in city
     */
    private Integer areaType;
    private String city;
    /**
     * 银行编码 (IFSC and the like)
     */
    private String backEncoding;
}
