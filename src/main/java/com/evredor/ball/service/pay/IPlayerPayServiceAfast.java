/*
 * Declares the Afast operations. Unlike most siblings, several methods take an extra int selector,
 * named payChannel or plf, and a free-form String named extra. Pay and behalf notices use two
 * separate Waka DTOs, and the request side reuses PayParamDtoTnz.
 */
package com.evredor.ball.service.pay;

import com.evredor.ball.bean.dao.BallBankCard;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.idn.waka.BehalfCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.ind.tnz.PayParamDtoTnz;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.Map;

public interface IPlayerPayServiceAfast {
    /**
     * The String in third position is named extra here rather than bankCode, and the trailing int
     * is named payChannel.
     */
    BaseResponse getPayUrl(BallPlayer playerId, Double amount, String extra, BallPaymentManagement payment, int payChannel);

    /**
     * plf and extra are passed through beside the shared PayParamDtoTnz; their meaning is not
     * fixed by this interface.
     */
    String requestPayUrl(BallPaymentManagement payment, PayParamDtoTnz payParamDtoTnz, int plf, String extra);

    BaseResponse getPayUrlSafe(BallPlayer playerId, Double amount, String bankCode, BallPaymentManagement payment, int plf);

    String payCallBack(PayCallBackDtoWaka p);

    /**
     * Same behalf inputs as the other providers, plus the int plf selector at the end.
     */
    BaseResponse behalfRequest(BallPayBehalf ballPayBehalf, BallLoggerWithdrawal ballLoggerWithdrawal, BallBankCard paramQS, Map<String, Object> paramMap,int plf);

    /**
     * Uses BehalfCallBackDtoWaka, a different type from the PayCallBackDtoWaka that payCallBack
     * takes.
     */
    void behalfCallBack(BehalfCallBackDtoWaka p);
}
