/*
 * Serves the admin list of agents under watch: a POST at the base path pages through watch
 * records, and a GET at status takes one record off the watch. Both handlers resolve the calling
 * admin from the request's token header through the admin service, then pass that admin to the
 * watch service with the filter or id. Paging defaults to page 1 with 20 rows.
 */
package com.evredor.ball.controller.admin;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerWatch;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.interceptor.SubOper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallLoggerWatchService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/player/watch")
@MainOper(value = "会员管理-代理观察")
public class BallAdminWatchController {

    @Resource
    BallAdminService ballAdminService;

    @Resource
    private IBallLoggerWatchService loggerWatchService;

    /**
     * 任务查询
     *
     * @return
     */
    @PostMapping(value = "")
    public Object index(BallLoggerWatch query,
                        @RequestParam(defaultValue = "1") Integer pageNo,
                        @RequestParam(defaultValue = "20") Integer pageSize,
                        HttpServletRequest request) {

        // The admin is resolved before the search because the service takes it along with the
        // filter bound from request parameters.
        BallAdmin admin = ballAdminService.getCurrentUser(request.getHeader("token"));
        SearchResponse<BallLoggerWatch> search = loggerWatchService.search(admin, query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @SubOper(value = "移出观察")
    @GetMapping(value = "status")
    public Object del(@RequestParam(value = "id") Long id, HttpServletRequest request) {
        BallAdmin admin = ballAdminService.getCurrentUser(request.getHeader("token"));
        // The service result is returned directly, without the successWithData wrapper that index
        // uses.
        return loggerWatchService.cancelTask(admin, id);
    }

}
