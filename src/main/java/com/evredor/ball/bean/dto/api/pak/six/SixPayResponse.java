/*
 * Binds a Six reply; a missing code stays null, and data arrives as a map of raw values.
 */
package com.evredor.ball.bean.dto.api.pak.six;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SixPayResponse {
    private Integer code;
    private Map<String, Object> data;
}
