/*
 * Pairs a team size with its reward; the builder and both constructors allow creation in code or
 * by Jackson, which ignores unknown JSON properties.
 */
package com.evredor.ball.bean.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamIncentiveDto implements Serializable {

    private Integer players; // 组队人数

    private Long reward; // 奖金
}
