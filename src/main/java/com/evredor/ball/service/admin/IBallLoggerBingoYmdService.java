package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerBingoYmd;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

/**
 * <p>
 * 幸运大转盘每日统计 服务类
 * </p>
 */
public interface IBallLoggerBingoYmdService extends IService<BallLoggerBingoYmd> {


    /**
     * 搜索幸运大转盘统计记录
     * @param ballBingoYmd  搜索条件
     * @param page          起始页数
     * @param size          每页显示数量
     */
    SearchResponse<BallLoggerBingoYmd> search(BallLoggerBingoYmd ballBingoYmd, Integer page, Integer size);

    /**
     * 全民大转盘活动统计
     */
    void statisDay();

    /**
     * 全民大转盘活动统计
     * @param ymd   统计日期
     */
    BaseResponse statisDay(String ymd);

}
