/*
 * Carries the fields of a payment response as strings. Code builds it through the Lombok builder,
 * while Jackson fills it through the no-argument constructor and setters and ignores unknown keys.
 */
package com.evredor.ball.bean.dto.api.idn.adm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoAdm {

    private String sign;
    private String status;
    private String orderStatus;
    private String statusInfo;
    private String mchId;
    private String oriAmount;
    private String tradeAmount;
    private String orderDate;
    private String orderNo;
    private String payUrl;
    private String payInfo;
    /**
     * Jackson reads and writes this field under the underscored JSON key mch_return_msg, spelled
     * as written.
     */
    private String mch_return_msg;
    private String message;
    private String orderTime;
    private String orderNum;
}
