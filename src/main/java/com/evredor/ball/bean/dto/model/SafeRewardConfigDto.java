/*
 * Maps a rank range from min to max onto a string rate and fixed value.
 */
package com.evredor.ball.bean.dto.model;

import lombok.Data;

@Data
public class SafeRewardConfigDto {

    private Integer min; // 排名靠前
    private Integer max; // 排名靠后
    private String rate; // 系数
    private String fixed; // 固定参数

}
