package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 后台管理员
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_admin")
public class BallAdmin extends BaseDAO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    /** 角色 1-超级管理员 */
    private Long roleId;
    /** 关联的会员账号(代理) */
    private String playerName;
    private String tgName;
    /** 登录白名单 */
    private String whiteIp;
    private Integer autoBack1;
    private Integer autoBack1Min;
}
