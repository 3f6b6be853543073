/*
 * Declares the service for the registration-mailbox restriction table, adding an email lookup, an
 * insert, a paged search and a delete by id on top of the MyBatis-Plus generic CRUD service.
 */
package com.evredor.ball.service.player;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayerInvalidMail;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

/**
 * <p>
 * 注册邮箱限制表 服务类
 * </p>
 *
 */
public interface IBallPlayerInvalidMailService extends IService<BallPlayerInvalidMail> {
    BallPlayerInvalidMail findByEmail(String email);

    void insert(BallPlayerInvalidMail model);

    SearchResponse<BallPlayerInvalidMail> search(BallPlayerInvalidMail queryParam, Integer pageNo, Integer pageSize);

    BaseResponse del(Long id);
}
