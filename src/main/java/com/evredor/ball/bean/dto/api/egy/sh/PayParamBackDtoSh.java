/*
 * Reads the Sh pay reply as a success flag and a result held as a key-to-value map.
 */
package com.evredor.ball.bean.dto.api.egy.sh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayParamBackDtoSh {
    private Boolean success;
    private Map<String, Object> result;
}
