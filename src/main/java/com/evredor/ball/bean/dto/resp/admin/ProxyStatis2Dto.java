/*
 * Per-day accumulator whose money starts at 0 and whose set starts empty. A value added twice to
 * the set counts once.
 */
package com.evredor.ball.bean.dto.resp.admin;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * One day's totals in the proxy statistics.
 */
@Data
public class ProxyStatis2Dto {
    private Long rechargeMoney = 0L;
    private Set<Long> rechargeSafePlayerSet = new HashSet<>();
}
