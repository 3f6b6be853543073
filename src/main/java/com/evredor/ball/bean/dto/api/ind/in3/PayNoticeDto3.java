package com.evredor.ball.bean.dto.api.ind.in3;

import com.evredor.ball.bean.dto.api.ind.IndPayNotice;

/**
 * Deposit notice of the IN3 channel.
 */
public class PayNoticeDto3 extends IndPayNotice {
}
