/*
 * Validated wallet body. id is left unchecked because a null id marks a new address.
 */
package com.evredor.ball.bean.dto.req.player;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * A wallet address a player adds (id null) or changes (id set).
 */
@Data
public class WalletRequest {
    private Long id;
    @NotEmpty(message = "typeIsEmpty")
    private String type;
    @NotEmpty(message = "addressIsEmpty")
    @Size(max = 128, message = "addressTooLong")
    private String address;
}
