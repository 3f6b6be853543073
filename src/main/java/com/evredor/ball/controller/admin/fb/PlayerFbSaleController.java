/*
 * Serves a paged search of player merchant pay accounts over HTTP: the handler binds query
 * parameters into a filter object, passes it with paging values to the account service, and
 * returns the result wrapped in a success response.
 */
package com.evredor.ball.controller.admin.fb;

import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.fb.IBallPlayerMerAccountService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallSafeChangeService;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SuppressWarnings("ALL")
@RestController
@RequestMapping("/ball/mer/sale")
@Api(tags = "玩家 - 商户交易列表")
public class PlayerFbSaleController {

    @Autowired
    IBallLoggerSafeTransferService loggerSafeTransferService;
    @Autowired
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Autowired
    IBallSafeChangeService safeChangeService;

    /**
     * Injected by the container; this is the only service the handler below calls.
     */
    @Resource
    IBallPlayerMerAccountService playerMerAccountService;

    // 分页查询玩家商户账户
    @RequestMapping
    public Object config(BallPlayerPayAccount buyRequest,
                         @RequestParam(defaultValue = "1") Integer pageNo,
                         @RequestParam(defaultValue = "20") Integer pageSize) {
        // Spring binds matching request parameters onto buyRequest as search criteria; when no
        // paging parameters are sent, the call asks for page 1 with a page size of 20.
        SearchResponse<BallPlayerPayAccount> search = playerMerAccountService.search(buyRequest, pageNo, pageSize);
        // The SearchResponse is returned unchanged as the data of a success envelope.
        return BaseResponse.successWithData(search);
    }
}
