/*
 * Upload form of the secure4 step. @NotNull rejects a request that has no file part at all.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotNull;

import org.springframework.web.multipart.MultipartFile;

import lombok.Data;

@Data
public class RiskSecure4Request {
    /**
     * The uploaded bill files; empty parts are skipped, and none left fails with secure4UpFail.
     */
    @NotNull(message = "secure4UpFail")
    private MultipartFile[] file;
}
