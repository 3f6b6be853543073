/*
 * Service for team incentive log records: paged and unpaged search scoped to an admin, single
 * lookup, insert and edit, settlement returning a response, a count of unprocessed records, bulk
 * update through a wrapper, and incentive recomputation for one player or a repair pass.
 */
package com.evredor.ball.service.incentive;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerTeam;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.io.IOException;
import java.util.List;

public interface IBallLoggerTeamService extends IService<BallLoggerTeam> {

    SearchResponse<BallLoggerTeam> search(BallLoggerTeam api, Integer pageNum, Integer pageSize, BallAdmin admin);

    List<BallLoggerTeam> search(BallLoggerTeam api, BallAdmin admin);

    BallLoggerTeam findById(Long id);

    BallLoggerTeam insert(BallLoggerTeam api);

    Boolean edit(BallLoggerTeam api);

    BaseResponse settlement(BallLoggerTeam game, BallAdmin admin);

    long countUnDo();

    int editMult(UpdateWrapper updateWrapper, BallLoggerTeam model);

    /**
     * Declares IOException, so callers must handle it.
     */
    void reIncentive(BallPlayer player) throws IOException;

    void repairIncentive();

}
