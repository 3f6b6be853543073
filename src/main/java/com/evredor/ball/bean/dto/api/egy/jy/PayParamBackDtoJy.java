/*
 * Carries payment order fields, including result, error and signature fields, as strings that
 * Jackson can read from JSON or code can build.
 */
package com.evredor.ball.bean.dto.api.egy.jy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PayParamBackDtoJy {
    private String mer_no;
    private String mer_order_no;
    private String order_amount;
    private String busi_code;
    private String goods;
    private String notifyUrl;
    private String pageUrl;
    private String order_no;
    private String order_time;
    private String err_code;
    private String err_msg;
    private String order_data;
    private String status;
    private String sign;
}
