/*
 * Returns a paged list of SMS log entries. POST /ball/sms/log binds filter fields from request
 * parameters into a BallLoggerSms, defaults paging to page 1 with 20 rows, and wraps the service's
 * SearchResponse in a success BaseResponse.
 */
package com.evredor.ball.controller.admin.logger;

import com.evredor.ball.bean.dao.BallLoggerSms;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.sms.IBallLoggerSmsService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/sms/log")
public class BallLoggerSmsController {

    @Resource
    IBallLoggerSmsService loggerSmsService;

    @PostMapping
    public Object index(
            BallLoggerSms query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerSms> search = loggerSmsService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }
}
