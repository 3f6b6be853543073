/*
 * Reads and edits the single team incentive settings record.
 */
package com.evredor.ball.service.incentive;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.text.ParseException;

/**
 * 团队佣金
 */
public interface IBallTeamIncentiveService extends IService<BallTeamIncentive> {

    /**
     * Declares ParseException, which callers must handle.
     */
    BallTeamIncentive insert(BallTeamIncentive game) throws ParseException;

    BallTeamIncentive findOne();

    BaseResponse edit(BallTeamIncentive game);
}
