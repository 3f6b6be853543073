/*
 * Declares access to the single system configuration row: reading it, made with defaults when
 * absent, and saving edits to it.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallSystemConfig;

public interface IBallSystemConfigService extends IService<BallSystemConfig> {

    /**
     * The single system config row, made with defaults when the table is empty.
     */
    BallSystemConfig getSystemConfig();

    Boolean edit(BallSystemConfig systemConfig);
}
