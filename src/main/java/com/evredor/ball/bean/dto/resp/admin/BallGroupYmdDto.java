/*
 * Response bean for one row of per-member group data, whose Lombok getter for betDaysList is
 * replaced by a custom one that falls back to the betDays set.
 */
package com.evredor.ball.bean.dto.resp.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * 代理成员数据
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BallGroupYmdDto {

	private String topUser;
	private String username;
	private String username2;
	private Integer groupSize;
	private Integer betCount;
	private Long bonus;

	// 未设置 betDaysList 时, 以逗号拼接后通过 betDaysList 输出
	@JsonIgnoreProperties
	private Set<String> betDays;
	private Long balance;

	@JsonIgnoreProperties
	private String puser;

	private String betDaysList;

	@JsonIgnoreProperties
	private List<BallGroupYmdPlayerDto> betPlayers;

	/**
	 * An explicitly set non-blank value wins; otherwise a null set yields "" and a present set is
	 * joined with commas in the set's iteration order, so {"x","y"} may give "x,y" or "y,x".
	 */
	public String getBetDaysList() {
		if (!StringUtils.isBlank(betDaysList)) {
			return this.betDaysList;
		}
		if (this.betDays == null) {
			return "";
		}
		return StringUtils.join(this.betDays, ",");
	}

}
