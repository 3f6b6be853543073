/*
 * Holds the gateway's JSON reply to a pay request; data stays an untyped map, so callers read
 * paymentUrl by key.
 */
package com.evredor.ball.service.pay.ken.rich;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * The gateway's answer to a pay order: code 200 with the pay link under data.paymentUrl.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RichPayResponse {
	private Integer code;
	private String msg;
	private Map<String, Object> data;
}
