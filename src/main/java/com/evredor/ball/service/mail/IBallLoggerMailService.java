/*
 * Pages through and inserts mail log records.
 */
package com.evredor.ball.service.mail;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerMail;
import com.evredor.ball.bean.dto.resp.SearchResponse;

public interface IBallLoggerMailService extends IService<BallLoggerMail> {
    SearchResponse<BallLoggerMail> search(BallLoggerMail ulc, Integer pageNum, Integer pageSize);

    BallLoggerMail insert(BallLoggerMail loginLog);
}
