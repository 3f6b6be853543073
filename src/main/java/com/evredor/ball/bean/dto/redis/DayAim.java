/*
 * Serializable counter pair for one player and one day, filled through the builder or the setters.
 * toString gives the JSON text that is stored and later parsed back.
 */
package com.evredor.ball.bean.dto.redis;

import com.evredor.ball.utils.JsonUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * A player's bets of one day so far, kept in Redis while the day aim is not yet met.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DayAim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer count;
    private Long money;

    /**
     * The JSON form, which is what is stored in Redis and read back with JsonUtil.
     */
    @Override
    public String toString() {
        try {
            return JsonUtil.toJson(this);
        } catch (JsonProcessingException e) {
            // toString may not declare a checked exception, so a JSON mapping error is rethrown as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
