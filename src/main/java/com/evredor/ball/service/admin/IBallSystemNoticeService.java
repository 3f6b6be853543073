/*
 * Declares the service contract for BallSystemNotice records on top of MyBatis-Plus IService. It
 * adds paged search and insert, delete, edit and status changes that each report a Boolean, and a
 * per-player read marker that returns a BaseResponse.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemNotice;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

/**
 * <p>
 * 通知 服务类
 * </p>
 *
 */
public interface IBallSystemNoticeService extends IService<BallSystemNotice> {

    SearchResponse<BallSystemNotice> search(BallSystemNotice model, Integer pageNo, Integer pageSize);
    BallSystemNotice insert(BallSystemNotice model);
    Boolean delete(Long id);
    Boolean edit(BallSystemNotice model);
    Boolean status(BallSystemNotice model);
    BaseResponse setRead(Long id, BallPlayer player);
}
