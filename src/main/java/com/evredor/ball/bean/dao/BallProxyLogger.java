/*
 * Stores the parameters of one proxy statistics query in ball_proxy_logger: the proxy by id or
 * name, a day range, the depth below him, whether his own orders count, and whether orders are
 * credited along the line. The BaseDAO columns stay out of equals.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 代理统计查询 (one proxy statistics query: whose line, which days, how deep)
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_proxy_logger")
public class BallProxyLogger extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The proxy, by id or by name
     */
    private Long playerId;
    private String playerName;
    /**
     * Days as yyyy-MM-dd, both inclusive
     */
    private String begin;
    /**
     * Setting begin equal to end selects a single day, because both ends are inclusive.
     */
    private String end;
    /**
     * Levels below the proxy to include; null means the whole line
     */
    private Integer level;
    /**
     * 1 also counts the proxy's own orders
     */
    private Integer self;
    /**
     * 0 credits each order to its player only, otherwise to every listed ancestor too
     */
    private Integer proxyLine;
}
