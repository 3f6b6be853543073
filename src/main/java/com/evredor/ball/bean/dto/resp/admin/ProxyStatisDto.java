/*
 * Per-proxy accumulator. The set keeps each entry once, so its size counts distinct paying players
 * however many deposits each one made.
 */
package com.evredor.ball.bean.dto.resp.admin;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * One proxy's totals in the proxy statistics; the sums start at zero so services can add to them.
 */
@Data
public class ProxyStatisDto {
    private Long rechargeMoney = 0L;
    private Set<Long> rechargePlayerSet = new HashSet<>();
    private Long transferMoney = 0L;
}
