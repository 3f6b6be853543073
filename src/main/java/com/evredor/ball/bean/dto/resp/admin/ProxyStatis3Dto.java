/*
 * Summary accumulator whose totals start at 0, so services can add to them without null checks.
 */
package com.evredor.ball.bean.dto.resp.admin;

import lombok.Data;

/**
 * Summary totals of the proxy statistics: money and number of paying players.
 */
@Data
public class ProxyStatis3Dto {
    private Long rechargeMoney = 0L;
    private Integer rechargeCount = 0;
}
