/*
 * Declares a service for BallDialogNotice on MyBatis-Plus IService, with paged search, oneForH5,
 * insert, delete, edit, status and globalSwitch. Only insert returns the entity; search returns a
 * SearchResponse, and the rest wrap their outcome in a BaseResponse.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallDialogNotice;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

public interface IBallDialogNoticeService extends IService<BallDialogNotice> {

    SearchResponse<BallDialogNotice> search(BallDialogNotice notice, Integer pageNum, Integer pageSize);

    BaseResponse oneForH5();

    BallDialogNotice insert(BallDialogNotice notice);

    BaseResponse delete(Long id);

    BaseResponse edit(BallDialogNotice notice);

    BaseResponse status(BallDialogNotice notice);

    BaseResponse globalSwitch();

}
