/*
 * Gives bank-card records the generic MyBatis-Plus CRUD of ServiceImpl over BallBankCardMapper,
 * with nothing added.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.mapper.BallBankCardMapper;
import com.evredor.ball.service.admin.IBallBankCardService;

import org.springframework.stereotype.Service;

@Service
public class BallBankCardServiceImpl extends ServiceImpl<BallBankCardMapper, BallBankCard> implements IBallBankCardService {
}
