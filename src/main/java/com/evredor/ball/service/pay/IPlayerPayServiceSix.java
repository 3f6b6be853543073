package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.egy.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.pak.six.SixPayCallBack;

/**
 * Six支付
 */
public interface IPlayerPayServiceSix {

    /**
     * 请求支付地址
     * @param paymentManagement
     * @param payParam
     * @return
     */
    String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDtoFast payParam);

    /**
     * 支付回调
     * @param callBack
     * @return
     */
    String payCallBack(SixPayCallBack callBack);

}
