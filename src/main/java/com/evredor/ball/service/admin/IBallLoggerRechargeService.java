package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.text.ParseException;
import java.util.List;

/**
 * <p>
 * 充值记录 服务类
 * </p>
 */
public interface IBallLoggerRechargeService extends IService<BallLoggerRecharge> {

    /**
     * Saves the order and returns it with its new id.
     */
    BallLoggerRecharge insert(BallLoggerRecharge recharge);

    /**
     * The order with this number, or null.
     */
    BallLoggerRecharge findByOrderNo(String orderNo);

    /**
     * Updates the non-null fields of the row with the record's id.
     */
    boolean edit(BallLoggerRecharge recharge);

    /**
     * Credits an order to the player's balance: the order moves to status 3 and the player
     * receives moneyParam (whole system units) as a recharge, or the record's moneySys (else the
     * stored order's) when moneyParam is blank. admin is the operator of a manual credit, null for
     * the system.
     */
    BaseResponse editRe(BallLoggerRecharge recharge, BallAdmin admin) throws ParseException;

    /**
     * Orders of the record's status, created in [createdAt, updatedAt), with an id above the
     * record's id; the first pageSize by id, without a count.
     */
    List<BallLoggerRecharge> searchNoCount(BallLoggerRecharge query, int pageSize);

    /**
     * Sum of moneySys (0 when none) of credited orders below the player within the request's
     * period, down to PLAYER_QUERY_STEP levels.
     */
    BallLoggerRecharge statisTotalByPlayer(ReportDataRequest request, BallSystemConfig systemConfig, BallPlayer player);
}
