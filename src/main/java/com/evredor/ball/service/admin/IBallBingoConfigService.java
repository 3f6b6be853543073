/*
 * Declares a service for BallBingoConfig on MyBatis-Plus IService that inserts, finds and edits
 * the config and declares createLotteryPool and getLotteryPool, the latter returning a
 * BingoItemDto for the given cache and lotteryType values; insert declares ParseException.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dto.model.BingoItemDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.text.ParseException;

public interface IBallBingoConfigService extends IService<BallBingoConfig> {

    BallBingoConfig insert(BallBingoConfig ballBingoConfig) throws ParseException;

    BallBingoConfig findOne();

    BaseResponse edit(BallBingoConfig ballBingoConfig);

    void createLotteryPool();

    BingoItemDto getLotteryPool(Integer cache, Integer lotteryType);

}
