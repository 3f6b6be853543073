/*
 * Carries the current password and a new one typed twice, each rejected when null or only
 * whitespace.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class PlayerChangePwd2Request {
    @NotBlank(message = "originIsEmpty")
    private String origin;
    /**
     * The new pair must be 6 to 20 characters; origin has no length limit.
     */
    @Size(min = 6, max = 20, message = "passwordSizeError")
    @NotBlank(message = "newpwdIsEmpty")
    private String newPwd;
    @NotBlank(message = "confirmedIsEmpty")
    @Size(min = 6, max = 20, message = "passwordSizeError")
    private String twicePwd;
}
