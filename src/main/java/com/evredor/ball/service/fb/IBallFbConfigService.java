/*
 * Declares the BallFbConfig service: create the default config, read the single config, and apply
 * an edit that answers with a BaseResponse.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallFbConfigService extends IService<BallFbConfig> {

    BallFbConfig init();

    BallFbConfig findOne();

    BaseResponse edit(BallFbConfig bingoConfig);

}
