/*
 * Maps a row of ball_player_pay_account on top of BaseDAO; Lombok generates the accessors,
 * constructors, builder, equals and hashCode. Jackson skips unknown properties when reading JSON
 * and leaves null fields out when writing it.
 */
package com.evredor.ball.bean.dao.fb;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.evredor.ball.bean.dao.BaseDAO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@TableName("ball_player_pay_account")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BallPlayerPayAccount extends BaseDAO
{
    /**
     * Version column for MyBatis-Plus optimistic locking when its lock interceptor is configured.
     */
    @Version
    private Long version;
    private Long merId;
    private Long playerId;
    private String bankName;
    private String accountName;
    private String accountNo;
    /**
     * Fields marked exist = false have no column and are never written by inserts or updates.
     */
    @TableField(exist = false)
    private Long minBalance;
    @TableField(exist = false)
    private Long maxBalance;
    private String payName;
    private Integer payStatus;
    @TableField(exist = false)
    private String merName;
    @TableField(exist = false)
    private String cumulativeCount;
    @TableField(exist = false)
    private Integer sortColumn;
}
