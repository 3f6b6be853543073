/*
 * Plain filter bean with no checks of its own. begin and end stay text for the report code to
 * parse.
 */
package com.evredor.ball.bean.dto.req.report;

import lombok.Data;

/**
 * Operations report filter. With a username and no treeType only that player is reported;
 * treeType 1 takes the player's direct line and 2 the whole line below.
 */
@Data
public class ReportOperateRequest {
    private Integer time;
    private String begin;
    private String end;
    private String username;
    private Integer treeType;
}
