/*
 * Connects the WEB channel to the shared deposit flow through the three settings given to the
 * constructor. payCallBack hands each notice to the inherited handleNotice and answers "success"
 * once it returns.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dto.api.ind.web.WebPayCallback;
import com.evredor.ball.service.pay.IPlayerPayServiceWEB;

import org.springframework.stereotype.Service;

/**
 * WEB 充值 (pay type 11, safe-box orders prefixed SABE); the flow is AbstractIndPayService's.
 */
@Service
public class PlayerPayServiceImplWEB extends AbstractFastIndPayService implements IPlayerPayServiceWEB {

    public PlayerPayServiceImplWEB() {
        super(11, "SABE", "WEB");
    }

    @Override
    public String payCallBack(WebPayCallback payNotice) {
        handleNotice(payNotice);
        return "success";
    }
}
