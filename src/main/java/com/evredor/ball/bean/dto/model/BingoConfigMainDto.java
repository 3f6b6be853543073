/*
 * Holds one bet level of the bingo odds config and derives its margin each time getIncome is
 * called; Jackson writes it out as income.
 */
package com.evredor.ball.bean.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * One bet amount of the bingo odds config (oddsConfig0 holds one, oddsConfig1 a list) with its
 * prize pool: each data entry is a prize and how many times it sits in the pool.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BingoConfigMainDto {

    private Integer bet; // 抽奖金额

    private List<BingoConfigDto> data; // 奖池

    /**
     * 盈利 of one full pool: the stakes of all its draws (bet times the prize count) less the
     * prizes paid out. Computed, so a value sent in the JSON is ignored.
     */
    public Long getIncome() {
        // Example: bet 10 with prizes 0 (count 8) and 30 (count 2) gives stakes 100, prizes 60 and
        // income 40. A null bet, count or bingoMoney counts as 0, null data gives 0, and the
        // products are taken in long.
        long stakes = 0;
        long prizes = 0;
        if (data != null) {
            for (BingoConfigDto item : data) {
                long count = item.getCount() == null ? 0 : item.getCount();
                stakes += count * (bet == null ? 0 : bet);
                prizes += count * (item.getBingoMoney() == null ? 0 : item.getBingoMoney());
            }
        }
        return stakes - prizes;
    }
}
