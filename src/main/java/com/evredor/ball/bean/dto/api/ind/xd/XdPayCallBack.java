package com.evredor.ball.bean.dto.api.ind.xd;

import com.evredor.ball.bean.dto.api.ind.IndPayNotice;

/**
 * Deposit notice of the XD channel.
 */
public class XdPayCallBack extends IndPayNotice {
}
