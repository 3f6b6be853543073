package com.evredor.ball.bean.dto.api.ind.tnz;

import com.evredor.ball.bean.dto.api.ind.IndPayNotice;

/**
 * Deposit notice of the TNZ channel.
 */
public class PayCallBackDtoTnz extends IndPayNotice {
}
