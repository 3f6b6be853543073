/*
 * Carries one payment URL string. Lombok adds accessors, a builder and both constructors, and
 * Jackson ignores unknown properties.
 */
package com.evredor.ball.bean.dto.api.ind.in3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PayCallBackDto3Data {
    private String payUrl;
}
