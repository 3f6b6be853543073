/*
 * Declares the service for per-player safe records on top of MyBatis-Plus IService CRUD. Alongside
 * paged search and lookup by player id, it offers init to create a record for a player and edit,
 * which can throw ToBalanceNotEnoughException. It also declares a daily statistics clear, admin
 * money changes and repair payments that receive the HttpServletRequest, a recharge pre-step, a
 * total balance query and a proxy-scoped listing.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IBallPlayerSafeService extends IService<BallPlayerSafe> {
    SearchResponse<BallPlayerSafe> search(BallPlayerSafe record, Integer pageNum,
                                          Integer pageSize);

    BallPlayerSafe init(BallPlayer ballPlayer);

    BallPlayerSafe findByPlayerId(Long id);

    /**
     * Unlike most edit methods in these services, this one returns the entity and can signal an
     * insufficient balance through a checked exception.
     */
    BallPlayerSafe edit(BallPlayerSafe ballPlayerSafe) throws ToBalanceNotEnoughException;

    void dayStatisClear();

    BaseResponse rechargePre(BallPlayer ballPlayer, Double money, Long id);

    BaseResponse changeMoney(BallPlayerSafe playerSafe, BallAdmin currAdmin, HttpServletRequest request);

    Long totalBalance();

    List<BallPlayerSafe> searchProxy(BallProxyLogger proxyLogger, BallPlayer ballPlayer);

    /**
     * Declares three checked exceptions, so admin callers must handle parse, I/O and
     * balance-shortfall failures separately or rethrow them.
     */
    BaseResponse repairPay(BallLoggerSafeRecharge ballLoggerSafeRecharge, BallAdmin currAdmin,
                           HttpServletRequest request) throws ParseException, IOException, ToBalanceNotEnoughException;
}
