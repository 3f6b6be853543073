/*
 * Holds three string fields (status, status description, serial number) read from JSON, and
 * Jackson ignores any properties not declared here.
 */
package com.evredor.ball.bean.dto.api.idn.pn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok adds a no-arg constructor, which Jackson uses to create the object before setting fields
 * under their snake_case names.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfParamBackDtoPn {
    /**
     * 状态
     */
    private String status;
    /**
     * 状态描述
     */
    private String status_mes;
    /**
     * 流水号
     */
    private String sys_no;
}
