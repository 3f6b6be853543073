/*
 * Maps a JSON reply whose keys match these snake_case field names. Jackson ignores any other keys.
 */
package com.evredor.ball.bean.dto.api.ind.tg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TgBehalfResponse {
    private String plat_resp_code;
    private String plat_resp_msg;
    private String plat_sign_type;
    private String format;
    private String charset;
    private String plat_sign;
    private String plat_date_time;
    private String plat_order_no;
    private String out_trade_no;
    /**
     * Amount and fee stay strings, so no numeric parsing happens on read.
     */
    private String amount;
    private String fee;
}
