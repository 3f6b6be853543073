/*
 * Holds an inbound WD notice with every value as text, amount included, so nothing is reformatted;
 * keys beyond these are skipped when reading JSON.
 */
package com.evredor.ball.bean.dto.api.dza.wd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoWD {
    private String category;
    private String status;
    private String msg;
    private String orderid;
    private String amount;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
