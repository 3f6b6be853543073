package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 赛事
 * </p>
 * Games from the odds API carry their own id (API id plus gamePrefix), so id, createdAt and
 * updatedAt are declared here for the builder. Two games are equal when their ids are, which is
 * what the home game lists dedupe and match on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@TableName("ball_game")
public class BallGame implements Serializable {

    private static final long serialVersionUID = 1L;

    @EqualsAndHashCode.Include
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
    private Integer status;
    private String allianceLogo;
    private String allianceName;
    private String mainLogo;
    private String mainName;
    private String guestLogo;
    private String guestName;
    private Long startTime;
    private Long finishTime;
    /**
     * 开赛日 yyyy-MM-dd
     */
    private String ymd;
    /**
     * 1 手动添加(随机比分结算), 0 接口赛事
     */
    private Integer fromTo;
    private Integer fromApi;
    private Long minBet;
    private Long maxBet;
    /**
     * 当前单注 / 总注 / 当前最大 (display figures)
     */
    private Long gameCb;
    private Long gameTb;
    private Long gameCm;
    private Integer homeHalf;
    private Integer guestHalf;
    private Integer homeFull;
    private Integer guestFull;
    private Integer homeOvertime;
    private Integer guestOvertime;
    private Integer homePenalty;
    private Integer guestPenalty;
}
