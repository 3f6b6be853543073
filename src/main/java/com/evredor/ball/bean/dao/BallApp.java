/*
 * MyBatis-Plus entity for table ball_app; callSuper is false, so equals and hashCode ignore
 * inherited BaseDAO fields and compare only these five columns.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@TableName("ball_app")
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BallApp extends BaseDAO {
    private static final long serialVersionUID = 1L;
    private Integer appType;
    private String appUrl;
    private Integer status;
    private Integer counts;
    private String appHome;
}
