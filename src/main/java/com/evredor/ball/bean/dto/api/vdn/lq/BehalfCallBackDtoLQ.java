/*
 * Holds the callback fields. Lombok @Data names the accessors after the snake_case fields, such as
 * getMch_id.
 */
package com.evredor.ball.bean.dto.api.vdn.lq;

import lombok.Data;

@Data
public class BehalfCallBackDtoLQ {
	private String mch_id;
	private String order_no;
	private String trade_no;
	private String amount;
	private String act_amount;
	private String fee;
	/**
	 * This is an Integer rather than an int, so it stays null when no value is set.
	 */
	private Integer status;
	private String payment_time;
	private String sign;
	private String extInfo;
}
