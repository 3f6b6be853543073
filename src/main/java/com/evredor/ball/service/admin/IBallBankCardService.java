package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBankCard;

/**
 * <p>
 * 玩家银行卡 服务类
 * </p>
 */
public interface IBallBankCardService extends IService<BallBankCard> {
}
