/*
 * Builder-made record of one sent code. The @Data toString gives the text
 * PlayerSmsCodeDTO(code=..., sendTime=..., username=..., phone=...) that is stored, so renaming or
 * reordering fields changes the stored form.
 */
package com.evredor.ball.bean.dto.resp.admin;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A verification code that was sent, kept in Redis as its toString() text so the admin code lists
 * can show it and match it by username. phone holds the email address for mail codes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlayerSmsCodeDTO {
    private String code;
    private Long sendTime;
    private String username;
    private String phone;
}
