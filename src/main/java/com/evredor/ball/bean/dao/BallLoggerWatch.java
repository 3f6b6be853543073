/*
 * MyBatis-Plus entity for table ball_logger_watch, with Lombok generating accessors, builder and
 * constructors; it declares no id field itself.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_logger_watch")
public class BallLoggerWatch extends BaseDAO implements Serializable {
    /**
     * proxyId and playerId hold different ids for the same proxy.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 代理在ball_user_proxy表的id
     */
    private Long proxyId;

    /**
     * 代理用户名
     */
    private String playerName;

    /**
     * 代理的id
     */
    private Long playerId;

    /**
     * 分组数
     */
    private Integer groupSize;

    /**
     * 下属人数
     */
    private Integer subSize;

}
