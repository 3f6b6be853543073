/*
 * Jackson and builder bean for one requirement band. Extra keys in the config JSON are ignored.
 * Nothing here checks that bands do not overlap or that min is below max, so the configured list
 * itself must keep those rules.
 */
package com.evredor.ball.bean.dto.resp.player;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One band of the turnover (gameFinishConf) or transfer (accountConf) requirement, read from the
 * system config's JSON list. A player's total money between min (inclusive) and max (exclusive),
 * both in whole units, needs total * rate / BigDecimalUtil.PER_UNIT plus fixed whole units.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameFinishConfig {
    private Long min;
    private Long max;
    /**
     * 百分比
     */
    private Double rate;
    /**
     * 固定金额
     */
    private Long fixed;
}
