package com.evredor.ball.bean.dto.api.ind.in;

import com.evredor.ball.bean.dto.api.ind.IndPayNotice;

/**
 * Deposit notice of the IN channel.
 */
public class PayNoticeDtoIN extends IndPayNotice {
}
