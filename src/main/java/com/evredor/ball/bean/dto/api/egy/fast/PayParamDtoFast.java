/*
 * Builds a deposit request through Lombok's builder or either constructor. The playerId field is a
 * Long wrapper, so an unset id stays null, not zero; the amount stays text.
 */
package com.evredor.ball.bean.dto.api.egy.fast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deposit request handed to a channel: the order number, the amount as text, the player name and id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamDtoFast {
    private String orderNo;
    private String amount;
    private String username;
    private Long playerId;
}
