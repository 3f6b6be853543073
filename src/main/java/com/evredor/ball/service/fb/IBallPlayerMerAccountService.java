/*
 * Declares the service for players' pay accounts (BallPlayerPayAccount) and the trade steps built
 * on them. Three finders return account lists by player, enabled accounts per player, or enabled
 * accounts per merchant. The steps sale, reSale, soldout, buy, buy1, buy2, trans, succ and fail
 * each take a request plus the current player and answer with a BaseResponse. failBuyer and
 * failSaler take only the order. Merchant-level upkeep covers renaming, disabling, and autoSoldout
 * with the config.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.req.fb.MerBuy2Request;
import com.evredor.ball.bean.dto.req.fb.MerBuy3Request;
import com.evredor.ball.bean.dto.req.fb.MerBuyRequest;
import com.evredor.ball.bean.dto.req.fb.MerReSaleRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleRequest;
import com.evredor.ball.bean.dto.req.fb.MerSoldoutRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallPlayerMerAccountService extends IService<BallPlayerPayAccount> {

    SearchResponse<BallPlayerPayAccount> search(BallPlayerPayAccount queryParam, Integer pageNo, Integer pageSize);

    //判断对应商家的支付账户数量
    List<BallPlayerPayAccount> findByPlayerId(Long id);

    //玩家的所有出售账户
    List<BallPlayerPayAccount> findByPlayerIdEnable(Long id);

    //商家对应的的有效出售账号
    List<BallPlayerPayAccount> findByMerIdEnable(Long playerId);


    boolean edit(BallPlayerPayAccount ballPlayerFbAccount);

    BaseResponse sale(MerSaleRequest merSaleRequest, BallPlayer currentUser);

    BaseResponse reSale(MerReSaleRequest merReSaleRequest, BallPlayer currentUser);

    BaseResponse soldout(MerSoldoutRequest merSoldoutRequest, BallPlayer currentUser);

    BaseResponse buy(MerBuyRequest merBuyRequest, BallPlayer currentUser);

    BaseResponse buy1(MerSoldoutRequest merSoldoutRequest, BallPlayer currentUser);

    BaseResponse buy2(MerBuy2Request merBuy2Request, BallPlayer currentUser);

    BaseResponse trans(MerSoldoutRequest merSoldoutRequest, BallPlayer currentUser);

    BaseResponse succ(MerSoldoutRequest merSoldoutRequest, BallPlayer currentUser);

    BaseResponse fail(MerBuy3Request merBuy3Request, BallPlayer currentUser);

    BaseResponse failBuyer(BallPlayerFbOrder fbOrder);

    BaseResponse failSaler(BallPlayerFbOrder fbOrder);

    void editMerName(BallPlayerMer ballPlayerMer);

    BallPlayerPayAccount findById(Long id);

    void disabled(BallPlayerMer byId);

    /**
     * editRe takes the operating player and the order as it was before, and returns nothing.
     */
    void editRe(BallPlayer operator, BallPlayerFbOrder before);

    /**
     * autoSoldout takes the merchant, a pay account and the BallFbConfig, and returns nothing.
     */
    void autoSoldout(BallPlayerMer playerMer, BallPlayerPayAccount fbAccount, BallFbConfig fbConfig);
}
