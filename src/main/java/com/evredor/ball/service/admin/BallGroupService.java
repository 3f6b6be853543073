/*
 * Declares role group access: a lookup by id that tolerates null, plus generic MyBatis-Plus
 * operations.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallGroup;

public interface BallGroupService extends IService<BallGroup> {

    /**
     * The role group with this id, or null (also for a null id).
     */
    BallGroup findById(Long id);
}
