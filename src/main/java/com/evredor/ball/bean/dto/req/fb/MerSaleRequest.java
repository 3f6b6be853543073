/*
 * Request body that adds a pay account: its type, account number and bank or wallet name, each
 * expected to match the configured pay types (see FbConfigTypes).
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerSaleRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 收款方式, the name of one of the config's pay types (bank, wallet ...).
     */
    private String type;
    /**
     * 收款帐号
     */
    private String accountNo;
    /**
     * 银行名/钱包名, one of the banks listed for that pay type.
     */
    private String bankName;
}
