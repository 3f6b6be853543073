/*
 * Queues admin activity lines in a copy-on-write list from request threads, and a scheduled task
 * drains them every ten seconds into one newline-joined message sent through the API service. The
 * chat token and chat id come from the API config fetched on each send.
 */
package com.evredor.ball.utils;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.bean.dao.BallGroup;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.BallGroupService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallApiConfigService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Collects admin action messages and sends them as one Telegram notice.
 */
@Component
public class TgNoticeUtil {
    /**
     * Written by request threads and drained by the scheduler thread; the copy-on-write list lets
     * both work without locking.
     */
    private List<String> adminList = new CopyOnWriteArrayList<>();
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Resource
    IApiService apiService;
    @Resource
    private IBallApiConfigService apiConfigService;
    @Resource
    private BallAdminService adminService;
    @Resource
    BallGroupService groupService;

    public void addAdminList(String msg) {
        adminList.add(msg);
    }

    public void addAdminList(HttpServletRequest request, String fun) {
        BallAdmin ballAdmin = adminService.getCurrentUser(request);
        BallGroup role = groupService.findById(ballAdmin.getRoleId());
        String ipAddress = IpUtil.getIpAddress(request);
        String ipAddr = GeoLiteUtil.getIpAddr(ipAddress);
        // The line holds an optional "@tgName", username, role name, client IP, its geo lookup and
        // fun, separated by spaces. With a blank tgName the line starts with a space. A null
        // current user or role throws here.
        addAdminList((StringUtils.isBlank(ballAdmin.getTgName()) ? "" : "@" + ballAdmin.getTgName()) + " " + ballAdmin.getUsername() + " " + role.getName() + " " + ipAddress+" "+ipAddr+ " " + fun);
    }

    /**
     * fixedDelay measures ten seconds from the end of the previous run, so runs do not overlap.
     */
    @Scheduled(fixedDelay = 10000)
    public void tgAdminNotice() {
        // Returns early so an empty batch never produces a blank Telegram message.
        if (adminList.isEmpty()){
            return;
        }

        apiLog.info("批量TG管理消息：{}", adminList.size());
        StringBuilder sb = new StringBuilder();
        // Copy-on-write iteration walks a snapshot, so removing here is allowed. Messages added
        // during the loop wait for the next call. Messages are removed before sending, so a failed
        // tgNotice loses them.
        for (String msg:adminList) {
            sb.append(msg);
            sb.append("\n");
            adminList.remove(msg);
        }
        BallApiConfig apiConfig = apiConfigService.getApiConfig();
        apiService.tgNotice(sb.toString(),apiConfig.getTg2Token(),apiConfig.getTg2Chat());
    }
}
