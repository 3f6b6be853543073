/*
 * Declares a service for BallGroupYmd records on top of MyBatis-Plus IService CRUD, with lookups
 * by ymd and player plus configuration edits that report their outcome through BaseResponse.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallGroupConf;
import com.evredor.ball.bean.dao.BallGroupYmd;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface BallGroupYmdService extends IService<BallGroupYmd> {

    BallGroupYmd findByYmdAndPlayer(String ymd, String player, Integer gameLevel);

    /**
     * Returns only a boolean for the given ymd, not a record.
     */
    boolean findByYmd(String ymd);

    BallGroupYmd insert(BallGroupYmd ballGroupYmd);

    BaseResponse editConf(BallGroupConf conf);

    BaseResponse getConf();

    BaseResponse delete(String id);

}
