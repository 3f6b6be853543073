/*
 * Request body for buying from a merchant. money arrives as text, so an unparseable value fails
 * where it is parsed, not when the request is bound.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerBuyRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 商户ID
     */
    private Long id;
    /**
     * 购买金额 in display units, as text (parsed as a double).
     */
    private String money;
}
