/*
 * Declares the same three methods, with the same parameter and return types, as the META
 * interface, including the shared PayCallBackDtoMeta callback type.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.ind.meta.PayCallBackDtoMeta;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

public interface IPlayerPayServiceMETAGG {
    public String requestPayUrl(BallPaymentManagement platformAccount, PayParamDtoTnz payParamDto);
    public String payCallBack(PayCallBackDtoMeta respDto);
    /**
     * The parameter order matches the META getPayUrlSafe: player, amount, channel type, account.
     */
    public BaseResponse getPayUrlSafe(BallPlayer player, Double price, String type, BallPaymentManagement account);
}
