/*
 * MyBatis-Plus entity for table ball_admin_config that pairs an admin id with a player id and two
 * integer sizes; Lombok supplies accessors, builder and constructors.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@TableName("ball_admin_config")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BallAdminConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long adminId;
    private Long playerId;
    private Integer groupSize;
    private Integer subSize;
}
