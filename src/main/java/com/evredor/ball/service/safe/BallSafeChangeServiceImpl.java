/*
 * Serves paged searches, lookups, inserts, updates and grouped sums over safe-box change records,
 * using MyBatis-Plus query wrappers. Both search overloads build a wrapper of optional equality
 * filters and order it by id descending, so the newest rows come first. They then copy the page
 * number, size, total, page count and records into a SearchResponse. The order-number lookups
 * filter by change type and order number, and one of them also filters by player. statisHidden
 * sums change_money per change_type over a created_at window.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallSafeChangeMapper;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.utils.RedisUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallSafeChangeServiceImpl extends ServiceImpl<BallSafeChangeMapper, BallSafeChange> implements IBallSafeChangeService {
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired
    BasePlayerService basePlayerService;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    private RedisUtil redisUtil;

    @Override
    public SearchResponse<BallSafeChange> search(BallPlayer currentUser, BallSafeChange queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallSafeChange> response = new SearchResponse<>();

        Page<BallSafeChange> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallSafeChange> query = new QueryWrapper<>();
        // A null user adds no player filter, so rows of every player match.
        if (currentUser != null) {
            query.eq("player_id", currentUser.getId());
        }
        // queryParam must not be null, because its change type is read without a check.
        if (queryParam.getChangeType() != null) {
            query.eq("change_type", queryParam.getChangeType());
        }

        query.orderByDesc("id");
        IPage<BallSafeChange> pages = this.page(page, query);

        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public SearchResponse<BallSafeChange> search(BallSafeChange queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallSafeChange> response = new SearchResponse<>();

        Page<BallSafeChange> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallSafeChange> query = new QueryWrapper<>();

        // A player name is resolved to an id first; an unknown name becomes id 0, so the query
        // returns no rows instead of dropping the filter.
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            BallPlayer byUsername = basePlayerService.findByUsername(queryParam.getPlayerName());
            if (byUsername != null) {
                query.eq("player_id", byUsername.getId());
            } else {
                query.eq("player_id", 0);//不可能有这个id，所以返回空
            }
        }
        // If both a name and an id are given, the two player_id conditions are ANDed, so rows
        // match only when they agree.
        if (queryParam.getPlayerId() != null) {
            query.eq("player_id", queryParam.getPlayerId());
        }
        if (queryParam.getChangeType() != null) {
            query.eq("change_type", queryParam.getChangeType());
        }
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }

        query.orderByDesc("id");
        IPage<BallSafeChange> pages = this.page(page, query);

        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public boolean insert(BallSafeChange balanceChange) {
        return this.save(balanceChange);
    }

    @Override
    public BallSafeChange findByOrderId(Integer type, String orderNo) {
        QueryWrapper<BallSafeChange> query = new QueryWrapper<>();
        query.eq("change_type", type);
        query.eq("order_no", orderNo);
        // getOne with its default flag throws when several rows share this type and order number.
        BallSafeChange one = this.getOne(query);
        return one;
    }

    @Override
    public BallSafeChange findByPlayerOrderId(Integer type, String orderNo, Long playerId) {
        QueryWrapper<BallSafeChange> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        query.eq("change_type", type);
        query.eq("order_no", orderNo);
        // With limit 1 and getOne(query, false), duplicates yield the first row instead of an
        // exception, and no match yields null.
        query.last("limit 1");
        return this.getOne(query,false);
    }

    @Override
    public Boolean edit(BallSafeChange balanceChange) {
        return updateById(balanceChange);
    }

    @Override
    public List<BallSafeChange> statisHidden(Long start, Long end) {
        QueryWrapper queryWrapper = new QueryWrapper();
        // Each returned entity holds only change_type and that type's sum, aliased back to
        // change_money.
        queryWrapper.select("sum(change_money) change_money,change_type");
        queryWrapper.ge("created_at", start);
        // An end of 0 leaves the window open: start=1000 with end=0 sums every row created at 1000
        // or later.
        if (end != 0) {
            queryWrapper.le("created_at", end);
        }
        queryWrapper.groupBy("change_type");
        List<BallSafeChange> list = this.list(queryWrapper);
        return list;
    }
}
