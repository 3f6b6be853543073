/*
 * Holds an inbound Wown pay notice whose order details come as a list of PayCallbackDataWown
 * entries.
 */
package com.evredor.ball.bean.dto.api.idn.wown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * Deposit notice; the order's state and amount sit in the first entry of orders.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallBackDtoWown {
    private String referenceId;
    /**
     * Null when the key is absent and possibly empty, so both cases must be checked before the
     * first entry is read.
     */
    private List<PayCallbackDataWown> orders;
    private String sign;
    /**
     * Caller IP, filled in by the controller.
     */
    private String extInfo;
}
