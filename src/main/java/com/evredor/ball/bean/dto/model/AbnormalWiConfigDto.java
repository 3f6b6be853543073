package com.evredor.ball.bean.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

@Data
public class AbnormalWiConfigDto {

    private Integer scoreTotal;   // 提款异常积分
    private List<AbnormalItem> list;
    private List<AbnormalItem> list2;

    /**
     * Unknown JSON keys in an item are ignored, so extra fields in stored config do not fail
     * parsing.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AbnormalItem {
        private Integer check;  // 检查项, 0umy operator,1umy player,2Same Operator Pay,Same Player Pay
        private Double data; // 异常额度
        private Integer score; // 异常积分
    }
}
