/*
 * Holds string fields built through the Lombok builder or all-args constructor; the no-args
 * constructor lets Jackson create it when reading JSON.
 */
package com.evredor.ball.bean.dto.api.egy.ow;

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
public class PayParamBackDtoOW {

    private String resultCode;
    private String stateInfo;
    private String appID;
    private String outTradeNo;
    private String payURL;
    private String sign;

}
