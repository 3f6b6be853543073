/*
 * Holds two required strings, file1 and file2, each rejected when null or empty.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class RiskSecure2Request {
    @NotEmpty(message = "file1IsEmpty")
    private String file1;
    @NotEmpty(message = "file2IsEmpty")
    private String file2;
}
