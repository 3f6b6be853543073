/*
 * Pages and looks up merchant transaction change records. One search serves a known player,
 * filtering by that player's id and an optional change type. The other serves back-office queries:
 * it resolves a player name to an id through basePlayerService and adds id, change type and order
 * number filters when they are present. Both searches sort by descending id and copy MyBatis-Plus
 * page metadata into a SearchResponse. The two finders match on change type and order number, and
 * one also matches on player id.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.fb.BallPlayerMerChangeMapper;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.utils.RedisUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
public class BallPlayerMerChangeServiceImpl extends ServiceImpl<BallPlayerMerChangeMapper, BallPlayerMerChange> implements IBallPlayerMerChangeService {
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Autowired
    BasePlayerService basePlayerService;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    IBallSystemConfigService systemConfigService;

    @Autowired
    private RedisUtil redisUtil;

    //根据玩家id查询商家交易记录
    @Override
    public SearchResponse<BallPlayerMerChange> search(BallPlayer currentUser, BallPlayerMerChange queryParam, Integer pageNo, Integer pageSize) {
        // A null currentUser adds no player filter, so every player's records match. queryParam
        // itself must be non-null because its change type is read unconditionally.
        SearchResponse<BallPlayerMerChange> response = new SearchResponse();
        // pageNo and pageSize are unboxed into the Page constructor, so a null for either throws
        // NullPointerException.
        Page<BallPlayerMerChange> page = new Page<>(pageNo, pageSize);

        QueryWrapper<BallPlayerMerChange> query = new QueryWrapper<>();
        if (currentUser != null) {
            query.eq("player_id", currentUser.getId());
        }
        if (queryParam.getChangeType() != null) {
            query.eq("change_type", queryParam.getChangeType());
        }
        query.orderByDesc("id");

        IPage<BallPlayerMerChange> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        // getPages is derived from total and size; for example, 45 rows at size 20 gives 3 pages.
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    //后台查询商家交易记录
    @Override
    public SearchResponse<BallPlayerMerChange> search(BallPlayerMerChange queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerMerChange> response = new SearchResponse();
        Page<BallPlayerMerChange> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallPlayerMerChange> query = new QueryWrapper<>();
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            BallPlayer byUsername = basePlayerService.findByUsername(queryParam.getPlayerName());
            if (byUsername != null) {
                query.eq("player_id", byUsername.getId());
            } else {
                query.eq("player_id", 0);
            }
        }
        // Conditions are ANDed, so a name resolving to id 7 together with playerId 9 gives
        // player_id = 7 AND player_id = 9, which matches nothing.
        if (queryParam.getPlayerId() != null) {
            query.eq("player_id", queryParam.getPlayerId());
        }
        if (queryParam.getChangeType() != null) {
            query.eq("change_type", queryParam.getChangeType());
        }
        // Blank order numbers are ignored; otherwise the match is exact.
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }
        query.orderByDesc("id");

        IPage<BallPlayerMerChange> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public boolean insert(BallPlayerMerChange balanceChange) {
        return save(balanceChange);
    }

    @Override
    public BallPlayerMerChange findByOrderId(Integer type, String orderNo) {
        QueryWrapper<BallPlayerMerChange> query = new QueryWrapper<>();
        query.eq("change_type", type);
        query.eq("order_no", orderNo);
        // getOne without the false flag throws if more than one row shares this change type and
        // order number, unlike findByPlayerOrderId.
        BallPlayerMerChange one = getOne(query);
        return one;
    }

    @Override
    public BallPlayerMerChange findByPlayerOrderId(Integer type, String orderNo, Long playerId) {
        QueryWrapper<BallPlayerMerChange> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        query.eq("change_type", type);
        query.eq("order_no", orderNo);

        // The raw "limit 1" plus getOne(query, false) return the first matching row, or null,
        // instead of failing on duplicates.
        query.last("limit 1");
        BallPlayerMerChange one = getOne(query, false);
        return one;
    }

    @Override
    public Boolean edit(BallPlayerMerChange balanceChange) {
        return updateById(balanceChange);
    }

}
