/*
 * Filter of the merchants on sale: an amount each merchant must accept, the pay types to match,
 * and a sort code.
 */
package com.evredor.ball.bean.dto.req.fb;

import java.io.Serializable;

import lombok.Data;

@Data
public class MerSaleListRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 金额 in display units: only merchants whose limits include it are listed.
     */
    private Long bmin;
    /**
     * 类型, one or more pay type names separated by commas.
     */
    private String type;
    /**
     * 排序方式: 1.成交笔数 2.成功率 3.成交金额
     */
    private Integer sort;
}
