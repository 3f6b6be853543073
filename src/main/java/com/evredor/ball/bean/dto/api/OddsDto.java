/*
 * Parses an odds setting into a list of score lines. half and full call the same parser, so the
 * period a result describes depends only on the setting passed in. Each line keeps its four values
 * as the strings written, with no numeric check.
 */
package com.evredor.ball.bean.dto.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Odds of one period (half or full game) read from a system setting.
 * The setting lists one entry per score, separated by commas, semicolons or line breaks; each entry is
 * {@code scoreHome:scoreAway:lossPerCent:antiPerCent}, e.g. {@code 1:0:8.5:1.12, *:2:3.2:1.3}. A score of
 * "*" means only the other side's goals count (see the settlement rules). Blank settings and malformed
 * entries give no odds.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OddsDto {
    private List<Odds> odds;

    /**
     * Odds for the half-time period.
     */
    public static OddsDto half(String setting) {
        return parse(setting);
    }

    /**
     * Odds for the full-time period.
     */
    public static OddsDto full(String setting) {
        return parse(setting);
    }

    private static OddsDto parse(String setting) {
        OddsDto dto = new OddsDto();
        dto.setOdds(new ArrayList<>());
        // Null or blank input returns an empty, non-null list, so callers can iterate without a
        // null check.
        if (setting == null || setting.isBlank()) {
            return dto;
        }
        // Runs of separators count as one, so ",\n" between entries leaves no empty piece. A
        // leading separator still yields one empty piece, and the length check drops it. The input
        // "1:0:8.5:1.12, *:2:3.2:1.3" gives two entries.
        for (String entry : setting.split("[,;\\r\\n]+")) {
            // Spaces around each colon are removed, so " *:2:3.2:1.3" becomes *, 2, 3.2 and 1.3.
            String[] parts = entry.trim().split("\\s*:\\s*");
            // An entry with other than four parts, or with an empty part as in "1::8.5:1.12", is
            // skipped without an error. split drops trailing empty strings, so "1:0:8.5:" has
            // three parts and is skipped too.
            if (parts.length != 4 || Arrays.stream(parts).anyMatch(String::isEmpty)) {
                continue;
            }
            dto.getOdds().add(new Odds(parts[0], parts[1], parts[2], parts[3]));
        }
        return dto;
    }

    /**
     * One score line: the score bet on and the odds paid for a straight and for a reverse bet.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Odds {
        private String scoreHome;
        private String scoreAway;
        private String lossPerCent;
        private String antiPerCent;
    }
}
