/*
 * Carries one payment callback as plain strings; Lombok supplies accessors, both constructors and
 * a builder, and Jackson drops undeclared JSON properties.
 */
package com.evredor.ball.bean.dto.api.idn.waka;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoWaka {
    private String mer_no;
    private String order_no;
    /**
     * Kept as text, so binding never parses or rounds the amount.
     */
    private String order_amount;
    private String status;
    private String status_mes;
    private String order_data;
    private String note_info;
    private String sys_no;
}
