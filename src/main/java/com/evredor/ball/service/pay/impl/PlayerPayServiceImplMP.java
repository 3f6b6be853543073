/*
 * Connects the MP channel to the shared deposit flow through the three settings given to the
 * constructor. payCallBack hands each notice to the inherited handleNotice and answers "success"
 * once it returns.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dto.api.ind.mp.MpPayCallBack;
import com.evredor.ball.service.pay.IPlayerPayServiceMP;

import org.springframework.stereotype.Service;

/**
 * MP 充值 (pay type 13, safe-box orders prefixed SAPM); the flow is AbstractIndPayService's.
 */
@Service
public class PlayerPayServiceImplMP extends AbstractFastIndPayService implements IPlayerPayServiceMP {

    public PlayerPayServiceImplMP() {
        super(13, "SAPM", "MP");
    }

    @Override
    public String payCallBack(MpPayCallBack payNotice) {
        handleNotice(payNotice);
        return "success";
    }
}
