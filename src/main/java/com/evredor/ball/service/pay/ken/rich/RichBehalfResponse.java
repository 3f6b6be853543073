/*
 * Holds the gateway's JSON reply to a payout request; fields it does not declare are dropped when
 * read.
 */
package com.evredor.ball.service.pay.ken.rich;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The gateway's answer to a payout order: code 200 when it took the order.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RichBehalfResponse {
	private Integer code;
	private String msg;
}
