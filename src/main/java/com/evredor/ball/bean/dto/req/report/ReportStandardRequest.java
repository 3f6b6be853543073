/*
 * Plain filter bean with no checks of its own.
 */
package com.evredor.ball.bean.dto.req.report;

import lombok.Data;

/**
 * Target (达标) report filter: a time code with begin as its day or month, and the tree type.
 */
@Data
public class ReportStandardRequest {
    private Integer time;
    private String begin;
    private Integer treeType;
}
