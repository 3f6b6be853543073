/*
 * Holds a reply's status, error code and message, merchant and order numbers, account details,
 * currency and amount, all as plain strings.
 */
package com.evredor.ball.bean.dto.api.egy.jy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok adds a builder, both constructors and accessors, and Jackson skips unknown JSON
 * properties when reading.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BehalfParamBackDtoJy {
    private String status;
    private String err_code;
    private String err_msg;
    private String mer_no;
    private String mer_order_no;
    private String order_no;
    private String account_no;
    private String acc_no;
    private String acc_name;
    private String ccy_no;
    private String order_amount;
    private String summary;
}
