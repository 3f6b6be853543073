/*
 * Service contract for BallLoggerBehalf records: MyBatis-Plus IService CRUD, plus a lookup by wid
 * and an insert.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerBehalf;

import java.util.List;

/**
 * <p>
 * 玩家被打水流水表 服务类
 * </p>
 */
public interface IBallLoggerBehalfService extends IService<BallLoggerBehalf> {

    /**
     * Returns a list, so one wid can match several records.
     */
    List<BallLoggerBehalf> findByWid(Long wid);

    /**
     * 添加
     *
     * @param behalf 流水参数
     */
    BallLoggerBehalf insert(BallLoggerBehalf behalf);

}
