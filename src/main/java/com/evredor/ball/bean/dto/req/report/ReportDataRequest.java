/*
 * Plain filter bean with no checks of its own. The report code decides how a missing time or
 * player is treated.
 */
package com.evredor.ball.bean.dto.req.report;

import lombok.Data;

/**
 * Back-office report filter: a time code (7 is the custom begin/end range, as yyyy-MM-dd) and
 * optionally the player whose line is reported, by user id or username.
 */
@Data
public class ReportDataRequest {
    private Integer time;
    private String begin;
    private String end;
    private Long userId;
    private String username;
}
