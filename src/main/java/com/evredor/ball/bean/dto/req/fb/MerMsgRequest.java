/*
 * Holds a required unread value bound from a request.
 */
package com.evredor.ball.bean.dto.req.fb;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class MerMsgRequest {
    @NotNull(message = "unreadIsNull")
    private Integer unread;
}
