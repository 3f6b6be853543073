/*
 * Request body that names an order and the pay account chosen for it.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerBuy2Request implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 订单ID
     */
    private Long id;
    /**
     * 支付方式ID, a pay account of the order's merchant.
     */
    private Long payId;
}
