/*
 * Admin endpoints for high-value players, all on one path and told apart by HTTP method. POST
 * pages through stored records, GET runs the service's searchInsert with the bound filter, and the
 * del path marks or unmarks a record as whitelisted. The two del handlers share a URL and differ
 * only in method and in the flag they pass to the service: 1 for GET and 0 for POST.
 */
package com.evredor.ball.controller.admin;

import com.evredor.ball.bean.dao.BallPlayerHigh;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.admin.IBallPlayerHighService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/player/high")
@MainOper("大额会员管理")
public class BallPlayerHighController {

    @Resource
    IBallPlayerHighService playerHighService;

    @PostMapping(value = "")
    public Object index(BallPlayerHigh query,
                        @RequestParam(defaultValue = "1") Integer pageNo,
                        @RequestParam(defaultValue = "20") Integer pageSize) {

        SearchResponse<BallPlayerHigh> search = playerHighService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }


    /**
     * 大额会员查询
     */
    @GetMapping(value = "")
    public Object queryHighPlayer(BallPlayerHigh query) {
        // The service builds the whole response, which is returned unchanged.
        BaseResponse response = playerHighService.searchInsert(query);
        return response;

    }

    /**
     * 转入白名单
     *
     * @param id
     * @return
     */
    @GetMapping(value = "del")
    public Object toWhite(Long id) {
        // Flag 1 sends the record to the whitelist; the handler reads no result from del and
        // answers SUCCESS once the call returns.
        playerHighService.del(id, 1);
        return BaseResponse.SUCCESS;
    }

    /**
     * 移出白名单
     *
     * @param id
     * @return
     */
    @PostMapping(value = "del")
    public Object removeWhite(Long id) {
        // This is the same service call as toWhite but with flag 0, so a GET and a POST to del do
        // opposite things to the same id.
        playerHighService.del(id, 0);
        return BaseResponse.SUCCESS;
    }

}
