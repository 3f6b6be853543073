package com.evredor.ball.bean.dto.api.ind.mp;

import com.evredor.ball.bean.dto.api.ind.IndPayNotice;

/**
 * Deposit notice of the MP channel.
 */
public class MpPayCallBack extends IndPayNotice {
}
