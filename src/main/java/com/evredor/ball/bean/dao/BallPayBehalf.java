/*
 * Holds one payout gateway's settings in ball_pay_behalf: its code, the bank area it serves, the
 * endpoint and merchant number, the signing and RSA keys, the callback address and the caller IPs
 * it accepts. With callSuper = false, equals and hashCode leave out the BaseDAO id and times, so
 * two gateways with identical settings compare equal.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 代付通道 (a payout gateway row)
 * </p>
 * payType2 is the gateway code a payout notice is checked against; areaId selects the bank list
 * (BallBank) whose codes the gateway expects.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_pay_behalf")
public class BallPayBehalf extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * 代付通道编码
     */
    private Integer payType2;
    /**
     * 银行区域, the areaId of the banks this gateway pays to
     */
    private Long areaId;
    /**
     * 网关地址 and merchant number
     */
    private String serverUrl;
    private String merchantNo;
    /**
     * 签名密钥 and the RSA key pair some gateways use
     */
    private String paymentKey;
    private String privateKey;
    private String publicKey;
    /**
     * 回调地址 given to the gateway
     */
    private String localCallback;
    /**
     * IPs the gateway calls back from; blank or "null" accepts any.
     */
    private String whiteIp;
    /**
     * Gateway specific product / document code and payee document type.
     */
    private String documentNo;
    private String documentType;
}
