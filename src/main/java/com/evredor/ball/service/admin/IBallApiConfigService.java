/*
 * Service contract for BallApiConfig records that inherits the MyBatis-Plus IService CRUD methods
 * and adds calls to read, initialise, edit and test the API settings.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallApiConfig;

public interface IBallApiConfigService extends IService<BallApiConfig> {

    /**
     * 获取接口设置
     *
     * @return BallApiConfig
     */
    BallApiConfig getApiConfig();

    /**
     * 初始化
     */
    void init();

    Boolean edit(BallApiConfig request);

    void test();
}
