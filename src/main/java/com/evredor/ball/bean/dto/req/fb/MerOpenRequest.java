/*
 * Request body that opens a merchant account under a name, confirmed by a verification code.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerOpenRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 商户姓名
     */
    private String name;
    /**
     * 验证码, an SMS code or a mail code.
     */
    private String code;
}
