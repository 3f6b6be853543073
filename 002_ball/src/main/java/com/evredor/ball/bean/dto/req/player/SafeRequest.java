package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class SafeRequest {

    /**
     * money and payId carry no custom message keys, unlike the sibling requests.
     */
    @NotBlank
    private Double money;
    @NotBlank
    private Long payId;
}
