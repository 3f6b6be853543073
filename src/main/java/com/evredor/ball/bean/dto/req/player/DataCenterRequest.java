/*
 * Plain filter with no checks. begin and end count only for the custom range, and they stay text
 * for the caller to parse.
 */
package com.evredor.ball.bean.dto.req.player;

import lombok.Data;

/**
 * The period of the player data center: a time code, or begin and end (yyyy-MM-dd) for a custom
 * range.
 */
@Data
public class DataCenterRequest {
    private Integer time;
    private String begin;
    private String end;
}
