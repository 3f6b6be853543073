/*
 * Admin endpoints under /ball/mail for the mail configuration, a lookup over mail entries, and the
 * mail log. Config reads and writes go through the config service, and a write is refused before
 * saving unless its text holds a {0} placeholder. The lookup filters the mail service's full list
 * in memory. The log search is a paged query wrapped in BaseResponse.
 */
package com.evredor.ball.controller.admin.mail;

import com.evredor.ball.bean.dao.BallLoggerMail;
import com.evredor.ball.bean.dao.BallMailConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.mail.IBallLoggerMailService;
import com.evredor.ball.service.mail.IBallMailConfigService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/mail")
public class BallMailConfigController {

    @Resource
    IBallMailConfigService mailConfigService;
    @Resource
    IMailService mailService;
    @Resource
    IBallLoggerMailService loggerMailService;

    @GetMapping("config")
    public Object getConfig() {
        return BaseResponse.successWithData(mailConfigService.getApiConfig());
    }

    @PostMapping("config")
    public Object edit(@RequestBody BallMailConfig systemConfig) {
        // The text must contain the literal {0}; otherwise code 103 is returned and edit is never
        // called. For example, a text of "code 1234" is refused, while "code {0}" passes.
        if (!systemConfig.getText().contains("{0}")) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e4"));
        }
        Boolean aBoolean = mailConfigService.edit(systemConfig);
        // A false result from the service becomes a generic failure message rather than an
        // exception.
        return aBoolean ? BaseResponse.SUCCESS : BaseResponse.failedWithMsg("error");
    }

    @GetMapping("code")
    public Object index(String username) {
        List<String> res = new ArrayList<>();
        // A blank or missing username returns an empty list instead of matching everything,
        // because every string contains the empty string.
        if (StringUtils.isBlank(username)) {
            return BaseResponse.successWithData(res);
        }
        List<String> search = mailService.mailList();
        // This is a plain case-sensitive substring match, so username "ab" keeps every entry that
        // contains "ab" anywhere, such as "xaby".
        for (String item : search) {
            if (item.contains(username)) {
                res.add(item);
            }
        }
        return BaseResponse.successWithData(res);
    }

    @PostMapping("log")
    public Object index(
            BallLoggerMail query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerMail> search = loggerMailService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }
}
