/*
 * Reads the OUS reply to a pay request as status and payInfo text, ignoring other keys.
 */
package com.evredor.ball.bean.dto.api.egy.ous;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OUSPayResponse {
    private String status;
    private String payInfo;
}
