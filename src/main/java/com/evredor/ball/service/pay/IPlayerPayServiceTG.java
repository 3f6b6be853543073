package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.tg.TgPayCallBack;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

/**
 * tg
 */
public interface IPlayerPayServiceTG {

	/**
	 * 获取支付连接
	 *
	 * @param player
	 * @param amount
	 * @param ip
	 * @param paymentManagement
	 * @return
	 */
    BaseResponse getPayUrlSafe(BallPlayer player, Double amount, String ip, BallPaymentManagement paymentManagement);


    /**
     * 去支付地址
     * @param paymentManagement
     * @param payParam
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoTnz payParam);

    /**
     * Deposit callback, parsed into TgPayCallBack. This channel has no payout methods, and its
     * requests reuse PayParamDtoTnz rather than a channel-specific type.
     */
    String payCallBack(TgPayCallBack callBack);
}
