/*
 * Built with the Lombok builder when a deposit starts; it can also be read from JSON through the
 * no-argument constructor and the setters.
 */
package com.evredor.ball.bean.dto.api.ind.tnz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deposit request handed to a channel: the order number, the amount as text and, for the channels
 * that send one, a player name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamDtoTnz {
    private String orderNo;
    /**
     * Amount as whole-number text, as the pay services build it.
     */
    private String amount;
    /**
     * The builder leaves this null when it is not set.
     */
    private String username;
}
