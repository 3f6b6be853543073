/*
 * Builds and reads the JSON body of an address request. Each field is written and read under the
 * capitalised key set by its JsonProperty, so renaming a Java field leaves the wire key unchanged.
 * Lombok supplies a builder as well as both constructors.
 */
package com.evredor.ball.bean.dto.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for a USDT address from the merchant back end. The JSON names follow the keys of the
 * address link that back end returns.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamDto {
    @JsonProperty("AccountOrders")
    private Float accountOrders;
    @JsonProperty("BackUrl")
    private String backUrl;
    @JsonProperty("PlatformOrder")
    private String platformOrder;
    @JsonProperty("Username")
    private String username;
    @JsonProperty("RechargeType")
    private String rechargeType;

    /**
     * Static, so Jackson neither writes nor reads it as part of the body.
     */
    public static final String PAY_TYPE_USDT = "USDT";
}
