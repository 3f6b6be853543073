package com.evredor.ball.bean.dto.api.ind.atp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Map;

/**
 * Answer to a deposit request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AtpPayResponseDto {
    /**
     * "00000" is success.
     */
    private String code;
    /**
     * Holds payUrl.
     */
    private Map<String, String> data;
}
