/*
 * Jackson-bound holder of string fields; Lombok @Data generates accessors, and unknown JSON
 * properties are skipped rather than raising an error.
 */
package com.evredor.ball.bean.dto.api.idn.waka;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfCallBackDtoWaka {

    private String mer_no;
    private String order_no;
    private String order_amount;
    private String order_realityamount;
    private String currency;
    /**
     * 代付结果状态
     */
    private String result;

    private String sys_no;

    private String fee;

    private String sign;
    private String ext_info;

    /**
     * Maps the JSON key extInfo, which is bound separately from ext_info.
     */
    private String extInfo;
    private String result_mes;

}
