/*
 * Declares the service for BallPlayerFbOrder records: paged search, insert, lookup and edit, and
 * two counting queries. It also declares a no-argument timeoutOrder and admin paySucc and payFail
 * calls that answer with a BaseResponse.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallPlayerFbOrderService extends IService<BallPlayerFbOrder> {

    SearchResponse<BallPlayerFbOrder> search(BallPlayerFbOrder queryParam, Integer pageNo, Integer pageSize);

    BallPlayerFbOrder insert(BallPlayerFbOrder ballPlayerFbOrder);

    BallPlayerFbOrder findById(Long id);

    boolean edit(BallPlayerFbOrder ballPlayerFbOrder);

    /**
     * countStatis keys on an id and countStatisBuyer on a merchant id, each with an int argument,
     * and both return order lists.
     */
    List<BallPlayerFbOrder> countStatis(Long id, int i);

    List<BallPlayerFbOrder> countStatisBuyer(Long merId, int i);

    void timeoutOrder();

    BaseResponse paySucc(Long id, BallAdmin currentUser);

    BaseResponse payFail(Long id, BallAdmin currentUser);

    //检测玩家(买卖)是否有未完成的订单
    BallPlayerFbOrder hasUnFinishOrder(BallPlayer player);
}
