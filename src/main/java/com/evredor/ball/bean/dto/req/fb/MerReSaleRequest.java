/*
 * Request body that names one pay account by id.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerReSaleRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Pay account id.
     */
    private Long id;
}
