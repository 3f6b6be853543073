/*
 * Holds string fields built through the Lombok builder or the all-args constructor, while the
 * no-args constructor and setters let Jackson bind JSON into it.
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
public class BehalfParamBackDtoOW {

    private String resultCode;
    private String resultMsg;
    private String appID;
    private String outTradeNo;
    private String totalAmount;
    private String sign;

}
