/*
 * Declares menu entry access: the full list in id order, plus generic MyBatis-Plus operations.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallMenu;

import java.util.List;

public interface BallMenuService extends IService<BallMenu> {

    /**
     * Every menu entry, in id order.
     */
    List<BallMenu> findAll();
}
