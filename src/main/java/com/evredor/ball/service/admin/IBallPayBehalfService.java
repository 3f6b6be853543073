package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dto.api.egy.fast.PayCallBackDtoFast;

import java.util.List;

/**
 * <p>
 * 代付通道 服务类
 * </p>
 */
public interface IBallPayBehalfService extends IService<BallPayBehalf> {

    /**
     * The payout channel row, or null.
     */
    BallPayBehalf findById(Long id);

    /**
     * The payout channels of this gateway code (payType2), oldest first; empty when there are
     * none.
     */
    List<BallPayBehalf> findByType(Integer payType2);

    /**
     * Settles a FAST payout notice (/player/pay/callback/139) through the FAST channel's own
     * payout handler.
     */
    void payCallBackFast(PayCallBackDtoFast payNotice);
}
