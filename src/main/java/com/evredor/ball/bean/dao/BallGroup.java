package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 后台角色分组; BallAdmin.roleId points here.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("ball_group")
public class BallGroup extends BaseDAO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 角色名称 */
    private String name;
}
