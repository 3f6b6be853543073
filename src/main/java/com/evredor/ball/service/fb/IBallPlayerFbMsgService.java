/*
 * Declares the service for messages tied to merchants and players: paged search and message
 * search, insert, first-message lookup, and unread counting and marking.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerFbMsg;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dto.req.fb.MerSoldoutRequest;
import com.evredor.ball.bean.dto.resp.SearchResponse;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallPlayerFbMsgService extends IService<BallPlayerFbMsg> {

    SearchResponse<BallPlayerFbMsg> search(BallPlayerFbMsg queryParam, Integer pageNo, Integer pageSize);

    BallPlayerFbMsg insert(BallPlayerFbMsg ballPlayerFbMsg);

    BallPlayerFbMsg findFirstMsg(Long merId, Long playerId);

    /**
     * findUnread returns an int for an order and message id; setRead takes the same pair.
     */
    int findUnread(BallPlayerFbOrder req, String msgId);

    void setRead(BallPlayerFbOrder req, String msgId);

    SearchResponse<BallPlayerFbMsg> searchMsg(BallPlayerFbMsg queryParam, Integer pageNo, Integer pageSize);

    /**
     * 检测未读消息
     * @param playerMer
     * @return
     */
    boolean hasMsg(BallPlayerMer playerMer);

    void msgRead(MerSoldoutRequest merSoldoutRequest);

    /**
     * Overloads hasMsg to take a player instead of a merchant.
     */
    boolean hasMsg(BallPlayer player);
}
