package com.evredor.ball.bean.dto.api.ind.web;

import com.evredor.ball.bean.dto.api.ind.IndPayNotice;

/**
 * Deposit notice of the WEB channel.
 */
public class WebPayCallback extends IndPayNotice {
}
