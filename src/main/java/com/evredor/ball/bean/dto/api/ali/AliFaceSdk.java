/*
 * Holds four text settings that Jackson fills from a JSON object; keys beyond these four are
 * ignored instead of failing the read.
 */
package com.evredor.ball.bean.dto.api.ali;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * KYC SDK settings, stored as JSON in the system config (aliFaceSdk).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AliFaceSdk {
    private String aliKycKeyId;
    private String aliKycKeySecret;
    private String aliKycDocType;
    private String aliKycCallback;
}
