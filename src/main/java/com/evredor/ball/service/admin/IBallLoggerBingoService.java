package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dao.BallLoggerBingo;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.text.ParseException;

/**
 * <p>
 * 幸运大转盘抽奖奖励明细 服务类
 * </p>
 */
public interface IBallLoggerBingoService extends IService<BallLoggerBingo> {

    /**
     * 搜索幸运大转盘中奖记录
     * @param ballBingo     搜索条件
     * @param page          起始页数
     * @param size          每页显示数量
     */
    SearchResponse<BallLoggerBingo> search(BallLoggerBingo ballBingo, Integer page, Integer size);


    /**
     * 新增
     */
    BallLoggerBingo insert(BallLoggerBingo bingoLogger);

    /**
     * 近days天全民转盘参与人次
     */
    int dayCount(long days);

    /**
     * 幸运大转盘转动抽奖
     * @param player    抽奖玩家信息
     * @param type      抽奖次数类型
     * @param count     抽奖次数
     */
    BaseResponse lotteryDraw(BallPlayer player, Integer type, Integer count);

    /**
     * 幸运大转盘预获奖池
     */
    BaseResponse lotteryDrawPre(BallPlayer player);

    /**
     * 幸运大转盘获奖排行榜
     */
    BaseResponse lotteryRank();

    /**
     * 是否无效奖池
     * @param min   最小中奖金额
     * @param max   最大中奖金额
     * @param config    幸运大转盘配置
     */
    boolean isInvalid(Integer min, Integer max, BallBingoConfig config);

    /**
     * 统计前一天的信息
     */
    BallLoggerBingo statisYestoday();

    /**
     * 根据参数日期统计返回BallLoggerBingo
     * @param ymd   日期
     */
    BallLoggerBingo statisDay(String ymd) throws ParseException;


    /**
     * 写幸运大转盘的中奖记录表
     * @param ymd 日期
     * @param id 被记中奖用户id
     * @return BaseResponse
     */
    BaseResponse addBingoRank(String ymd,Long id);

    /**
     * 中奖自动写盘
     * @param ymd 日期
     * @param id 被记中奖用户id
     */
    void addBingoRankAuto(String ymd, Long id);
}
