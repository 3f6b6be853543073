/*
 * Declares the service for the single safe configuration record: init, findOne and an edit that
 * returns a BaseResponse.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IBallSafeConfigService extends IService<BallSafeConfig> {
    BallSafeConfig init();

    BallSafeConfig findOne();

    BaseResponse edit(BallSafeConfig ballSafeConfig);
}
