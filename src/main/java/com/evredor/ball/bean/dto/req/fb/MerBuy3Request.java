/*
 * Request body that names an order to cancel and gives the reason.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerBuy3Request implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 订单ID
     */
    private Long id;
    /**
     * 取消原因
     */
    private String remark;
}
