/*
 * Holds one row of the ball_fb_config table as a MyBatis-Plus entity, with Lombok generating
 * accessors, builder and constructors, and Jackson skipping unknown JSON fields on input. Its one
 * hand-written method turns the payTypes JSON text into FbConfigTypes objects afresh on each call,
 * keeping no cached copy.
 */
package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evredor.ball.bean.dao.BaseDAO;
import com.evredor.ball.bean.dto.model.FbConfigTypes;
import com.evredor.ball.utils.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * (BallFbConfig)实体类
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = false)
@TableName("ball_fb_config")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BallFbConfig extends BaseDAO implements Serializable {
    private static final long serialVersionUID = 1L;
    //赔率 ex: 1.08
    private String rate;
    //0.不开启h5  1.开启h5
    private Integer showH5;
    //充值选项 [[{"li":"Viva Wallet","met":"VV","note":"最小充值5USDT"},[{"li":"USDT","met":"USDT"}] ,{"BankCard":"银行卡"}]
    private String payTypes;
    //订单保留时间（分钟）
    private Integer orderTimeout;
    //次数（）
    private Integer dayCancel;
    //货币符号
    private String currencySymbol;
    //启用websocket  0.否  1.是
    private Integer wsConfig;
    //注册邮件发送
    private String orderMail;
    //单次购买金额设置
    private Integer minSale;
    //单次购买点数上限
    private Integer maxCards;

    /**
     * Returns a new empty list when payTypes is null, empty or whitespace-only, or when parsing
     * throws IOException; otherwise whatever JsonUtil returns is handed back unchanged.
     */
    public List<FbConfigTypes> getPayTypeList() {
        if (StringUtils.isBlank(this.payTypes)) {
            return new ArrayList<>();
        }
        List<FbConfigTypes> fbConfigTypes = null;
        try {
            fbConfigTypes = JsonUtil.fromJsonToList(this.payTypes, FbConfigTypes.class);
        } catch (IOException e) {
            // The parse failure is only printed to standard error, so a caller cannot tell
            // malformed payTypes apart from a blank value.
            e.printStackTrace();
            return new ArrayList<>();
        }
        return fbConfigTypes;
    }
}
