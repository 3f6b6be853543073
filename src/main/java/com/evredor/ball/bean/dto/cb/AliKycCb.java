/*
 * Holds a verification callback result; passed and subCode are kept as strings, so checks compare
 * text.
 */
package com.evredor.ball.bean.dto.cb;

import lombok.Data;

@Data
public class AliKycCb {

    // 阿里回调的唯⼀id
    private String callbackToken;

    // 本次认证唯⼀id
    private String transactionId;

    // true/false
    private String passed;

    // Pass的时候为0
    private String subCode;
}
