/*
 * Jackson-bound holder of three strings; Lombok adds a builder and an all-args constructor, plus
 * the no-arg constructor Jackson needs, and unknown JSON properties are ignored.
 */
package com.evredor.ball.bean.dto.api.idn.waka;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfParamBackDtoWaka {

    /**
     * 请求响应代码
     */
    private String status;
    /**
     * 请求响应信息
     */
    private String status_mes;
    /**
     * 交易申请成功流水号
     */
    private String sys_no;
}
