/*
 * Filter of the order list: one period code and one status code, as listed below.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerOrderRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 1.今日 2.昨天 3.七日 4.10日 5.30日
     */
    private Integer time;
    /**
     * 1.已下单 2.已付款 3.已出款 4.交易取消 5.交易超时
     */
    private Integer status;
}
