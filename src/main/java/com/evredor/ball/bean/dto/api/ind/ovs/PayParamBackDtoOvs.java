package com.evredor.ball.bean.dto.api.ind.ovs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoOvs {
    /**
     * 0 is success.
     */
    private Integer code;
    /**
     * A map holding pay_order_url.
     */
    private Object data;
}
