/*
 * Mirrors the Lexm contract, reusing PayParamDtoFast for pay-URL requests and differing only in
 * the callback notice type.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.fast.PayParamDtoFast;
import com.evredor.ball.bean.dto.api.shared.PayCallBackDtoShared;

public interface IPlayerPayServiceShared {

    String requestPayUrl(BallPaymentManagement paymentInfo, PayParamDtoFast payRequest);

    String payCallBack(PayCallBackDtoShared payNotice);
}
