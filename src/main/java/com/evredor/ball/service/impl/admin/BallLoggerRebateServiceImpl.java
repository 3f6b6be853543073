/*
 * Stores and looks up deposit-rebate records and queues a text notice for each one. insert stamps
 * the times, and findByType and findByFromName return the first matching row or null.
 * sendPlayerChat formats the amounts and pushes the text onto NOTICE_QUEUE for another sender.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerRebate;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.mapper.BallLoggerRebateMapper;
import com.evredor.ball.service.admin.IBallLoggerRebateService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;

import java.text.MessageFormat;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerRebateServiceImpl extends ServiceImpl<BallLoggerRebateMapper, BallLoggerRebate> implements IBallLoggerRebateService {

    /**
     * The Redis list the deposit notices are queued on; IApiService.tgMultNoticeRe sends it.
     */
    private static final String NOTICE_QUEUE = "ball_ball_logger_queue_re";

    @Resource
    private RedisUtil redisUtil;

    @Override
    public BallLoggerRebate insert(BallLoggerRebate rebate) {
        // On insert, updatedAt always equals createdAt, whether the time was given or just set.
        if (rebate.getCreatedAt() == null) {
            rebate.setCreatedAt(System.currentTimeMillis());
        }
        rebate.setUpdatedAt(rebate.getCreatedAt());
        save(rebate);
        return rebate;
    }

    @Override
    public BallLoggerRebate findByType(Long playerId, Integer type) {
        QueryWrapper<BallLoggerRebate> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        query.eq("type", type);
        // With limit 1 and no ordering, the database decides which of several matching rows is
        // returned; getOne with false does not throw.
        query.last("limit 1");
        return getOne(query, false);
    }

    @Override
    public BallLoggerRebate findByFromName(String fromName) {
        // A blank or null name returns null without a query.
        if (StringUtils.isBlank(fromName)) {
            return null;
        }
        QueryWrapper<BallLoggerRebate> query = new QueryWrapper<>();
        query.eq("from_name", fromName);
        query.last("limit 1");
        return getOne(query, false);
    }

    /**
     * Players of account type 1 get no notice, as with the deposit notices.
     */
    @Override
    public void sendPlayerChat(BallLoggerRebate rebate, BallPlayer player) {
        if (player == null || rebate == null || Integer.valueOf(1).equals(player.getAccountType())) {
            return;
        }
        // Amounts are stored in system units and divided by PLAYER_MONEY_UNIT for display.
        // Concatenating with an empty string makes them text, so MessageFormat applies no number
        // formatting to them. A blank top username shows as the placeholder 无.
        String message = MessageFormat.format("用户 {0} 顶级代理 {1} 充值优惠 {2} 充值金额 {3}",
                player.getUsername(),
                StringUtils.isBlank(player.getTopUsername()) ? "无" : player.getTopUsername(),
                "" + BigDecimalUtil.div(rebate.getMoney() == null ? 0L : rebate.getMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()),
                "" + BigDecimalUtil.div(rebate.getMoneyReal() == null ? 0L : rebate.getMoneyReal(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()));
        redisUtil.rightSet(NOTICE_QUEUE, message);
    }
}
