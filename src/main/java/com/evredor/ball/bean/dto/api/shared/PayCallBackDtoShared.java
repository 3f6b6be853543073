/*
 * Binds a shared notice; state is an Integer, so a missing one stays null.
 */
package com.evredor.ball.bean.dto.api.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoShared {
    private String merchantNo;
    private String orderNo;
    /**
     * Lombok's accessors getPorderNo and setPorderNo would make Jackson use the key porderNo; this
     * annotation maps the wire key pOrderNo instead.
     */
    @JsonProperty("pOrderNo")
    private String porderNo;
    private String amount;
    private String timestamp;
    private Integer state;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
