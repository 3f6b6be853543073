/*
 * Holds one deposit channel of ball_payment_management: how it is shown, whether it is listed,
 * under maintenance or sorted first, its amount limits, rate and currency, the countries and users
 * it is limited to, and what the channel services send to the gateway and accept from it. inBlack
 * is the only logic. equals and hashCode leave out the BaseDAO id and times.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * <p>
 * 支付通道 (a deposit gateway row)
 * </p>
 * The channel services read the gateway address, merchant number, keys, callback and white IP
 * from here; payType names the gateway and selects the service that handles it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@TableName("ball_payment_management")
public class BallPaymentManagement extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 支付名称
     */
    private String name;
    /**
     * 图标
     */
    private String imgUrl;
    /**
     * 通道类型 (1 USDT, 30 保险柜划转, otherwise the gateway's code)
     */
    private Integer payType;
    /**
     * 充值类型, copied into recharge and rebate rows
     */
    private Integer payTypeOnff;
    /**
     * 0 shown everywhere, 1 left out of the player's channel list
     */
    private Integer useType;
    /**
     * 0 normal, 1 under maintenance
     */
    private Integer unhold;
    private String unholdMessage;
    /**
     * 1 listed by findByAll, 0 off
     */
    private Integer status;
    /**
     * Sort number; 100 and above are listed first.
     */
    private Integer sort;
    /**
     * 快捷充值金额 and the preselected amount
     */
    private String fastMoney;
    private String defMoney;
    /**
     * "min-max" in whole money units, both inclusive
     */
    private String minMax;
    /**
     * 汇率, as a decimal string
     */
    private String rate;
    private String currencySymbol;
    private String remark;
    /**
     * Country names (comma separated) the channel is offered in; blank means everywhere.
     */
    private String country;
    /**
     * Usernames (comma separated) that may not use the channel.
     */
    private String blackList;

    /**
     * 网关地址, merchant number, product code and goods name sent to the gateway
     */
    private String ustdServer;
    private String merchantNo;
    private String paymentCode;
    private String goodsName;
    /**
     * 签名密钥 and the RSA key pair some gateways use
     */
    private String paymentKey;
    private String privateKey;
    private String publicKey;
    /**
     * 回调地址 (full URL given to the gateway) and its path on this server
     */
    private String ustdCallback;
    private String ustdCallbackPath;
    private String returnUrl;
    /**
     * IPs the gateway calls back from; blank or "null" accepts any.
     */
    private String whiteIp;

    /**
     * Whether username is on this channel's black list.
     */
    public boolean inBlack(String username) {
        // A blank list or a blank username cannot match, so both return false at once, and this
        // check also keeps split from running on a null blackList.
        if (StringUtils.isBlank(blackList) || StringUtils.isBlank(username)) {
            return false;
        }
        // Each entry is trimmed but the username is not, and equals is case sensitive: with "u1,
        // u2" the name "u2" matches while " u2" and "U2" do not. Empty entries from ",," trim to
        // "" and never match, because blank usernames were already turned away.
        for (String item : blackList.split(",")) {
            if (username.equals(item.trim())) {
                return true;
            }
        }
        // Reached only after the whole list was scanned with no entry equal to the username.
        return false;
    }
}
