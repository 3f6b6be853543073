/*
 * Has the same fields as the behalf response plus pay_url. Jackson binds keys by these exact field
 * names and drops unknown ones.
 */
package com.evredor.ball.bean.dto.api.ind.tg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TgPayResponse {
    private String plat_resp_code;
    private String plat_resp_msg;
    private String plat_sign_type;
    private String format;
    private String charset;
    private String plat_sign;
    private String plat_date_time;
    private String plat_order_no;
    private String out_trade_no;
    private String amount;
    private String fee;
    /**
     * Only field absent from the behalf response. It is null when the reply omits it.
     */
    private String pay_url;
}
