/*
 * Generic page bean. The paging figures are primitive longs, so unset ones read 0 rather than
 * null, and results stays null until it is set.
 */
package com.evredor.ball.bean.dto.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One page of a search: the rows and the paging figures.
 */
@Data
public class SearchResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private long pageNo;
    private long pageSize;
    private long totalCount;
    private long totalPage;
    private List<T> results;
}
