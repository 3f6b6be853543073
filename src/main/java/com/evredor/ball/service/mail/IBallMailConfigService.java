/*
 * Reads, initializes and edits mail settings.
 */
package com.evredor.ball.service.mail;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallMailConfig;

public interface IBallMailConfigService extends IService<BallMailConfig> {

    BallMailConfig getApiConfig();

    void init();

    Boolean edit(BallMailConfig apiConfig);
}
