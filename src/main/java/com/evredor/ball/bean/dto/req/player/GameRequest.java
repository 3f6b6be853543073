/*
 * Search filter of the unstarted games. startTime defaults to 0, so a request that omits it
 * searches all days.
 */
package com.evredor.ball.bean.dto.req.player;

import java.io.Serializable;

import lombok.Data;

/**
 * Search of the unstarted games on the home page.
 */
@Data
public class GameRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 0 全部 1 今日 2 明日
     */
    private Integer startTime = 0;
    /**
     * Part of the alliance, home or guest name, or of the game id.
     */
    private String teamName;
}
