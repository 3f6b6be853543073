/*
 * A single admin endpoint, under /ball/safe/transfer and marked with MainOper, that lists safe
 * transfer log records. The POST search binds its filter from request parameters, defaults to page
 * 1 with 20 rows, and wraps the loggerSafeTransferService result in a success BaseResponse.
 */
package com.evredor.ball.controller.admin.safe;

import com.evredor.ball.bean.dao.BallLoggerSafeTransfer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/safe/transfer")
@MainOper("保险柜管理")
public class BallLoggerSafeTransferController {

    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallLoggerSafeTransferService loggerSafeTransferService;

    /**
     * No request body is read here; every filter field must arrive as a form or query parameter.
     */
    @PostMapping
    public Object index(
            BallLoggerSafeTransfer query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerSafeTransfer> search = loggerSafeTransferService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }
}
