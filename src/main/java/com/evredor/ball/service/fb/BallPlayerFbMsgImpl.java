/*
 * Stores and reads chat-style messages attached to fb orders on top of MyBatis-Plus ServiceImpl: a
 * paged list by order, the first message from one id to another, unread checks and mark-read
 * updates per order side, and new-message flags for a merchant or a player. The "buy" argument
 * selects sender "1", and any other value selects "0", the same way in findUnread and setRead, so
 * a caller can check a side and then clear exactly that side. Each hasMsg reads a new_msg flag and
 * then sets it, so it reports true once until a fresh row with new_msg 0 appears. searchMsg builds
 * a map of filters for the mapper's own paged query instead of a wrapper.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerFbMsg;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dto.req.fb.MerSoldoutRequest;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.fb.BallPlayerFbMsgMapper;
import com.evredor.ball.service.IBasePlayerService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BallPlayerFbMsgImpl extends ServiceImpl<BallPlayerFbMsgMapper, BallPlayerFbMsg>
        implements IBallPlayerFbMsgService {
    @Resource
    private IBasePlayerService basePlayerService;
    @Resource
    BallPlayerFbMsgMapper mapper;

    @Override
    public SearchResponse<BallPlayerFbMsg> search(BallPlayerFbMsg queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerFbMsg> response = new SearchResponse<>();
        Page<BallPlayerFbMsg> page = new Page(pageNo, pageSize);
        QueryWrapper<BallPlayerFbMsg> query = new QueryWrapper<>();
        // Without an order id every message is listed; results always come newest id first.
        if (queryParam.getOrderId() != null) {
            query.eq("order_id", queryParam.getOrderId());
        }
        query.orderByDesc("id");
        IPage<BallPlayerFbMsg> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallPlayerFbMsg insert(BallPlayerFbMsg announcement) {
        save(announcement);
        // The same instance passed in is returned, after save has written it.
        return announcement;
    }

    @Override
    public BallPlayerFbMsg findFirstMsg(Long id, Long toId) {
        QueryWrapper queryWrapper = new QueryWrapper();
        // Only the from_id to to_id direction is matched; the reverse pair is never checked, and
        // null comes back when nothing matches.
        queryWrapper.eq("from_id", id);
        queryWrapper.eq("to_id", toId);
        queryWrapper.last("limit 1");
        // The false flag keeps getOne from throwing on several matches, although limit 1 already
        // returns at most one row.
        return (BallPlayerFbMsg) getOne(queryWrapper, false);
    }

    //0为未读 1为已读
    @Override
    public int findUnread(BallPlayerFbOrder order, String buy) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("order_id", order.getId());
        queryWrapper.eq("unread", 0);
        // A null buy throws here; "BUY" or "buy" checks sender "1", and every other string checks
        // sender "0".
        if (buy.equalsIgnoreCase("buy")) {
            queryWrapper.eq("sender", "1");
        } else {
            queryWrapper.eq("sender", "0");
        }
        queryWrapper.last("limit 1");
        BallPlayerFbMsg one = (BallPlayerFbMsg) getOne(queryWrapper);
        // Gives a 0/1 flag, not a count: five unread rows still return 1.
        return one != null ? 1 : 0;
    }

    @Override
    public void setRead(BallPlayerFbOrder order, String buy) {
        UpdateWrapper updateWrapper = new UpdateWrapper();
        updateWrapper.eq("order_id", order.getId());
        if (buy.equalsIgnoreCase("buy")) {
            updateWrapper.eq("sender", "1");
        } else {
            updateWrapper.eq("sender", "0");
        }
        // Only rows still at 0 are rewritten, so rows already at 1 are left untouched.
        updateWrapper.eq("unread", 0);
        updateWrapper.set("unread", 1);
        update(updateWrapper);
    }

    @Override
    public SearchResponse<BallPlayerFbMsg> searchMsg(BallPlayerFbMsg queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerFbMsg> response = new SearchResponse<>();
        Page<BallPlayerFbMsg> page = new Page(pageNo, pageSize);
        Map<String, Object> query = new HashMap<>();
        if (queryParam.getMerId() != null) {
            query.put("mer_id", queryParam.getMerId());
            // If both merId and playerId are set, the later put replaces sender 0 with 1, so that
            // query uses sender 1 with both ids.
            query.put("sender", 0);
        }
        if (queryParam.getPlayerId() != null) {
            query.put("player_id", queryParam.getPlayerId());
            query.put("sender", 1);
        }
        if (queryParam.getUnread() != null) {
            // The map keys are read by the mapper's own SQL, which decides how each filter is
            // applied.
            query.put("unread", queryParam.getUnread());
        }
        IPage<BallPlayerFbMsg> pages = mapper.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public boolean hasMsg(BallPlayerMer mer) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("mer_id", mer.getId());
        // Checks for any sender-0 row of this merchant whose new_msg is still 0.
        queryWrapper.eq("new_msg", 0);
        queryWrapper.eq("sender", 0);
        queryWrapper.last("limit 1");
        BallPlayerFbMsg one = (BallPlayerFbMsg) getOne(queryWrapper);
        if (one != null) {
            UpdateWrapper updateWrapper = new UpdateWrapper();
            updateWrapper.eq("mer_id", mer.getId());
            updateWrapper.eq("sender", 0);
            // Every sender-0 row of the merchant is set to 1, not only the one found, so a second
            // call returns false.
            updateWrapper.set("new_msg", 1);
            update(updateWrapper);
        }
        return one != null;
    }

    @Override
    public void msgRead(MerSoldoutRequest merSoldoutRequest) {
        UpdateWrapper updateWrapper = new UpdateWrapper();
        // Marks exactly one message by the request id, whatever its order or sender.
        updateWrapper.eq("id", merSoldoutRequest.getId());
        updateWrapper.set("unread", 1);
        update(updateWrapper);
    }

    @Override
    public boolean hasMsg(BallPlayer currentUser) {
        QueryWrapper queryWrapper = new QueryWrapper();
        // Same check-then-clear as the merchant overload, keyed by player_id and sender 1.
        queryWrapper.eq("player_id", currentUser.getId());
        queryWrapper.eq("new_msg", 0);
        queryWrapper.eq("sender", 1);
        queryWrapper.last("limit 1");
        BallPlayerFbMsg one = (BallPlayerFbMsg) getOne(queryWrapper);
        if (one != null) {
            UpdateWrapper updateWrapper = new UpdateWrapper();
            updateWrapper.eq("player_id", currentUser.getId());
            updateWrapper.eq("sender", 1);
            updateWrapper.set("new_msg", 1);
            update(updateWrapper);
        }
        return one != null;
    }

}
