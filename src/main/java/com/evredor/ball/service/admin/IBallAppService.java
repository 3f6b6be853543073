/*
 * Declares a service for BallApp on MyBatis-Plus IService, with paged search by pageNum and
 * pageSize, lookups, and insert, delete, edit and status changes; the last three report success as
 * a Boolean.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallApp;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

public interface IBallAppService extends IService<BallApp> {

    SearchResponse<BallApp> search(BallApp app, Integer pageNum, Integer pageSize);

    BallApp findById(Long id);

    List<BallApp> findByAll();

    BallApp insert(BallApp app);

    Boolean delete(Long id);

    Boolean edit(BallApp app);

    Boolean status(BallApp app);

    void counts(Long appId);
}
