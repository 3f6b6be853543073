package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;

/**
 * <p>
 * 提现记录 服务类
 * </p>
 */
public interface IBallLoggerWithdrawalService extends IService<BallLoggerWithdrawal> {

    /**
     * Updates the non-null fields of the row with the record's id.
     */
    Boolean edit(BallLoggerWithdrawal withdrawal);

    /**
     * The withdrawal with this order number, or null.
     */
    BallLoggerWithdrawal findByOrderNo(String orderNo);

    /**
     * A new order number: the current time to the second followed by a four-digit sequence.
     */
    String getDayOrderNo();

    /**
     * Number of distinct players that made a withdrawal from this IP.
     */
    int countSaveIp(String ip);

    /**
     * Number of withdrawals the player has made.
     */
    int statisPlayerCount(Long playerId);

    /**
     * Money of the withdrawals still under way (status 1, 2, 5 or 6), 0 if there are none.
     */
    Long statisTotalNot();

    /**
     * Sum of the money of successful withdrawals updated from start on (an end of 0 means no upper
     * bound), returned in money; never null.
     */
    BallLoggerWithdrawal statisHidden(long start, long end);

    /**
     * Sets the status of the comma-separated order numbers.
     */
    void editStatus(String orderNos, Integer status);
}
