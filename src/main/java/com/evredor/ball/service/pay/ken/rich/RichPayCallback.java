/*
 * Carries the payment provider's deposit callback notice as plain strings, including the status,
 * order numbers, requested and actual amounts, fee, settlement fields and the platform signature.
 */
package com.evredor.ball.service.pay.ken.rich;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Lombok generates the accessors, equals, hashCode and toString, and Jackson skips undeclared keys
 * instead of failing.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RichPayCallback {

	/**
	 * 状态
	 */
	private String status;
	/**
	 * 商户编号
	 */
	private String businessNumber;
	
	/**
	 * 商户订单号
	 */
	private String businessOrder;
	/**
	 * 交易类型
	 */
	private String payType;
	/**
	 * 订单号码
	 */
	private String orderNum;
	/**
	 * 申请金额
	 */
	private String applyMoney;
	/**
	 * 实际金额
	 */
	private String actualMoney;

	/**
	 * 交易时间
	 */
	private String dateTime;
	
	/**
	 * 手续费
	 */
	private String payFee;
	
	/**
	 * 平台签名
	 */
	private String platSign;
	/**
	 * 消息提示
	 */
	private String msg;
	
	/**
	 * 结算
	 */
	private String settlement;
	
	/**
	 * 结算时间
	 */
	private String settlementTime;

	/**
	 * 扩展信息
	 */
	private String extInfo;
}
