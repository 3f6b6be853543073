/*
 * Binds a JSON message's REP_HEAD and REP_BODY objects to untyped maps and ignores unknown keys.
 * Lombok supplies the accessors, a builder and both constructors.
 */
package com.evredor.ball.bean.dto.api.vdn.tech;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayCallbackDtoTech {
    /**
     * Jackson reads and writes this field under the key REP_HEAD rather than under the field name.
     */
    @JsonProperty("REP_HEAD")
    private Map<String, Object> reqHeader;
    @JsonProperty("REP_BODY")
    private Map<String, Object> reqBody;
    private String extInfo;
}
