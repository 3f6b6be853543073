/*
 * Rejects requests from admins whose client IP is not on that admin's whitelist, but only while
 * the system configuration has the whitelist switch on. preHandle resolves the client IP, looks up
 * the admin from the "token" header and reads the system config. When the check fails it throws
 * IpDisabledException carrying the IP rather than returning false. Requests with no resolved admin
 * pass unchecked, as do all requests while the switch is zero.
 */
package com.evredor.ball.interceptor;

import com.evredor.ball.auth.IpDisabledException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.IpUtil;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Order
public class AdminIpRequestInterceptor implements HandlerInterceptor {

    @Resource
    IBallSystemConfigService systemConfigService;

    @Resource
    private BallAdminService ballAdminService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IpDisabledException {
        String ip = IpUtil.getIpAddress(request);
        BallAdmin systemUser = ballAdminService.getCurrentUser(request.getHeader("token"));
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        if(systemConfig.getOpenWhite()!=0&&null!=systemUser){
            String whiteIp = systemUser.getWhiteIp();
            if (whiteIp==null||!isListed(whiteIp, ip)){
                throw new IpDisabledException(ip);
            }
        }
        return true;
    }

    private static boolean isListed(String whiteIp, String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            return false;
        }
        String target = ip.trim();
        for (String entry : whiteIp.split("[^0-9A-Za-z.:]+")) {
            if (entry.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }
}
