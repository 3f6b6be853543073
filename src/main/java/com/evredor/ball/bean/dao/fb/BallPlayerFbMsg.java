/*
 * Entity mapped by MyBatis-Plus to table ball_player_fb_msg, holding merchant, player and order
 * ids and names, message content and integer flags; Lombok generates accessors, constructors and a
 * builder.
 */
package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evredor.ball.bean.dao.BaseDAO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hashing use only the fields declared here because callSuper is false, so rows
 * differing only in BaseDAO fields compare equal.
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@TableName("ball_player_fb_msg")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BallPlayerFbMsg extends BaseDAO {

    private Long merId;

    private Long playerId;

    private Long orderId;

    private String merName;

    private String playerName;

    private Integer sender;

    private String content;

    private Integer unread;

    private Integer newMsg;

    private Integer msgType;

    /** Not a table column. */
    @TableField(exist = false)
    private String orderNo;
    
}
