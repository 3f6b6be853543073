/*
 * Declares the SMS log service on top of MyBatis-Plus IService CRUD, with paged search, an insert
 * that returns the saved entity, and a lookup whose parameter is a phone number.
 */
package com.evredor.ball.service.sms;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerSms;
import com.evredor.ball.bean.dto.resp.SearchResponse;

public interface IBallLoggerSmsService extends IService<BallLoggerSms> {

    SearchResponse<BallLoggerSms> search(BallLoggerSms record, Integer pageNum,
                                         Integer pageSize);


    BallLoggerSms insert(BallLoggerSms loggerSms);

    BallLoggerSms findByUsername(String phone);
}
