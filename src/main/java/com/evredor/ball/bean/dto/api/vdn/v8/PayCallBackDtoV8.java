/*
 * Carries a payment callback body; the added getters read state, amount and referId from the
 * payload map and iv from the algorithm map.
 */
package com.evredor.ball.bean.dto.api.vdn.v8;

import lombok.Data;

import java.util.Map;

/*
流水號	state状态信息
請款金額	amount请款金额
交易编号	referId交易编号
 */
@Data
public class PayCallBackDtoV8 {

    private Map<String, String> algorithm;
    private String checksum;
    private String md5;
    private Map<String, String> payload;
    private String extInfo;

    /**
     * Throws NullPointerException when payload is unset, and returns null for a missing key.
     */
    public String getStatus(){
        return payload.get("state");
    }

    public String getAmount(){
        return payload.get("amount");
    }

    public String getOrderId(){
        return payload.get("referId");
    }

    public String getIv(){
        return algorithm.get("iv");
    }
}
