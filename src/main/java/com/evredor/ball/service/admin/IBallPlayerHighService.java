package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerHigh;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 高频用户记录 服务类
 * </p>
 */
public interface IBallPlayerHighService extends IService<BallPlayerHigh> {

    /**
     * 搜索
     *
     * @param h
     * @param pageNum
     * @param pageSize
     * @return
     */
    SearchResponse<BallPlayerHigh> search(BallPlayerHigh h, Integer pageNum, Integer pageSize);

    /**
     * 搜索后添加
     *
     * @param e
     * @return
     */
    BaseResponse searchInsert(BallPlayerHigh e);

    /**
     * 批量添加高频记录
     *
     * @param players
     * @return
     */
    BaseResponse inserts(List<BallPlayer> players);

    /**
     * 删除高频记录
     *
     * @param id
     * @param type
     * @return
     */
    BaseResponse del(Long id, int type);
}
