/*
 * Lombok bean for one player row whose equality is narrowed to the username field alone.
 */
package com.evredor.ball.bean.dto.resp.admin;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
    public class BallGroupYmdPlayerDto {
        private String topUser;//顶端账号
        private String puser;//直属上级
        private String buser;//玩家账号

        private String username;//玩家账号

        private Double balance; //余额
        private Integer betDays; //下注天数

        /**
         * Only username is compared, so two rows with different balance or betDays are equal when
         * usernames match, including both null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BallGroupYmdPlayerDto that = (BallGroupYmdPlayerDto) o;
            return Objects.equals(username, that.username);
        }

        @Override
        public int hashCode() {
            // Hashes the same single field as equals, so hash-based sets keep one row per
            // username.
            return Objects.hash(username);
        }
    }
