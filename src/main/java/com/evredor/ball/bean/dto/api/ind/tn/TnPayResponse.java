/*
 * Binds the TN deposit reply, reading depositUrl from the top level of the JSON rather than from a
 * nested data object.
 */
package com.evredor.ball.bean.dto.api.ind.tn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TnPayResponse {
    /**
     * "SUCCESS" when the order was accepted.
     */
    private String code;
    private String depositUrl;
}
