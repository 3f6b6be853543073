/*
 * Declares the merchant service over BallPlayerMer. It covers paged search, opening a merchant
 * from a request, and lookups by player id or merchant id. It also declares edits, dayStatisClear,
 * rechargePre, back-office money changes, a balance total, proxy and sale searches, and sale
 * limits.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.req.fb.MerOpenRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleMoney;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallPlayerMerService extends IService<BallPlayerMer> {

    SearchResponse<BallPlayerMer> search(BallPlayerMer queryParam, Integer pageNo, Integer pageSize);

    BaseResponse init(MerOpenRequest merOpenRequest, BallPlayer currentUser);

    BallPlayerMer findByPlayerId(Long id);

    BallPlayerMer findById(Long id);

    /**
     * edit returns the merchant and may throw ToBalanceNotEnoughException, while editonly only
     * reports a boolean.
     */
    BallPlayerMer edit(BallPlayerMer ballPlayerMer) throws ToBalanceNotEnoughException;

    boolean editonly(BallPlayerMer ballPlayerMer);

    void dayStatisClear();

    BaseResponse rechargePre(BallPlayer player, Double money, Long orderId);

    //后台修改玩家交易额
    BaseResponse changeMoney(BallPlayerMer ballPlayerMer, BallAdmin currentUser);

    Long totalBalance();

    List<BallPlayerMer> searchProxy(BallProxyLogger proxyLogger, BallPlayer player);

    /**
     * repairPay declares ParseException, IOException and ToBalanceNotEnoughException, which
     * callers must handle or pass on.
     */
    BaseResponse repairPay(BallLoggerSafeRecharge byId, BallAdmin currentUser) throws ParseException, IOException, ToBalanceNotEnoughException;

    BaseResponse saleLimit(MerSaleMoney merSaleMoney, BallPlayer currentUser);

    /**
     * Filters with a BallPlayerPayAccount yet pages BallPlayerMer results.
     */
    SearchResponse<BallPlayerMer> searchSale(BallPlayerPayAccount queryParam, Integer pageNo, Integer pageSize);

}
