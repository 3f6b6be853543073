/*
 * Admin endpoints under /ball/mail/invalid for invalid player mail records. A paged POST search
 * binds its filter from request parameters and defaults to page 1 with 20 rows. A GET del removes
 * one record by id.
 */
package com.evredor.ball.controller.admin.mail;

import com.evredor.ball.bean.dao.BallPlayerInvalidMail;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.player.IBallPlayerInvalidMailService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/mail/invalid")
public class BallMailInvalidController {

    @Resource
    IBallPlayerInvalidMailService invalidMailService;

    @PostMapping
    public Object index(
            BallPlayerInvalidMail query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallPlayerInvalidMail> search = invalidMailService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    /**
     * The id comes from the query string and is passed on as-is, so it may be null when omitted.
     * The service's BaseResponse is returned unchanged and alone reports whether the delete
     * happened.
     */
    @GetMapping("del")
    public Object indexDel(Long id) {
        BaseResponse del = invalidMailService.del(id);
        return del;
    }
}
