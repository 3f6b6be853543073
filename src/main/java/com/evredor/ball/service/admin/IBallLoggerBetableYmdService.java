package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerBetableYmd;
import com.evredor.ball.bean.dao.BallPlayer;

import java.text.ParseException;

/**
 * <p>
 * BallLoggerBetableYmd 服务类
 * </p>
 */
public interface IBallLoggerBetableYmdService extends IService<BallLoggerBetableYmd> {

    /**
     * 添加
     */
    int minsert(BallLoggerBetableYmd betableYmd);

    /**
     * 更新记录
     */
    int mupdate(BallLoggerBetableYmd betableYmd);

    /**
     * 根据玩家查询
     */
    BallLoggerBetableYmd findByPlayerId(BallPlayer player);

    /** 玩家充值数据统计 */
    void rechargeStatis(long nowTime, BallPlayer player) throws ParseException;
}
