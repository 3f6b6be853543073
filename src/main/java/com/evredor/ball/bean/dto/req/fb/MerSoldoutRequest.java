/*
 * Single-id request body shared by several merchant endpoints, so a change to its field affects
 * all of them.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

/**
 * Carries a single id whose meaning depends on the endpoint: a pay account, an order, a message, a
 * buyer (player) or a seller (merchant).
 */
@Data
public class MerSoldoutRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
}
