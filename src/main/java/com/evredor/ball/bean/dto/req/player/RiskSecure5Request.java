/*
 * Holds two required strings plus an uploaded video.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.springframework.web.multipart.MultipartFile;

import lombok.Data;

@Data
public class RiskSecure5Request {
    @NotEmpty(message = "file1IsEmpty")
    private String file1;
    @NotEmpty(message = "file2IsEmpty")
    private String file2;
    /**
     * Only a missing part is rejected, so a zero-byte video still passes.
     */
    @NotNull(message = "videoIsEmpty")
    private MultipartFile video;
}
