/*
 * Holds an inbound OUS notice under the gateway's own lower-case and snake_case keys. Everything
 * stays text, so values reach the code as sent; keys not declared here are ignored when reading
 * JSON.
 */
package com.evredor.ball.bean.dto.api.egy.ous;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OusPayCallBack {
    private String memberid;
    private String orderid;
    private String transaction_id;
    private String amount;
    private String datetime;
    private String returncode;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String ext;
}
