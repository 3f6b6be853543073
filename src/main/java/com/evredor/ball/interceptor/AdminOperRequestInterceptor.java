/*
 * Logs each request before its handler runs and never blocks it. A log line holds the method, the
 * client IP and its GeoLite lookup, the admin username, the servlet path and the payload.
 * preHandle resolves the admin from the "token" header, skips paths in nologList, then picks a
 * logger from the content type. Form-encoded requests, and untyped ones that have parameters, go
 * to xform on ADMIN_LOG. JSON requests, and untyped ones without parameters, go to getJson on
 * ADOP_LOG. Any other content type is not logged.
 */
package com.evredor.ball.interceptor;

import com.evredor.ball.auth.IpDisabledException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.utils.GeoLiteUtil;
import com.evredor.ball.utils.IpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Order
public class AdminOperRequestInterceptor implements HandlerInterceptor {

    private Logger ad_log = LoggerFactory.getLogger("ADOP_LOG");

    private Logger admin_log = LoggerFactory.getLogger("ADMIN_LOG");

    /**
     * Paths excluded from logging, filled once by the static block and matched by exact string
     * equality in noLog, so "/test/t/" would still be logged.
     */
    private static List<String> nologList = new ArrayList<String>();

    @Resource
    private BallAdminService ballAdminService;

    static {
        nologList.add("/test/t");
        nologList.add("/test/vv");
    }


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IpDisabledException {
        String ip = IpUtil.getIpAddress(request);
        BallAdmin systemUser = ballAdminService.getCurrentUser(request.getHeader("token"));
        if(null!=systemUser){
            if (!noLog(request.getServletPath())) {
                String type = request.getContentType();
                if (type == null || StringUtils.isBlank(type)) {
                    Map<String, String[]> paramterMap = request.getParameterMap();
                    // With no content type and no parameters, the request body is the only payload
                    // left to record.
                    if(paramterMap.isEmpty()){
                        getJson(request, ip, systemUser);;
                    }else{
                        xform(request, ip, systemUser);
                    }

                } else {
                    // The type is lowercased and matched by prefix, so
                    // "Application/JSON;charset=UTF-8" still reaches the JSON branch.
                    type = type.toLowerCase();
                    if (type.startsWith("application/x-www-form-urlencoded")) {
                        xform(request, ip, systemUser);
                    } else if (type.startsWith("application/json")) {
                        getJson(request, ip, systemUser);;
                    }
                }

            }
        } else {
            // Without a resolved admin, a fresh BallAdmin is used so that xform and getJson can
            // call getUsername without a null check.
            systemUser = new BallAdmin();
            if (!noLog(request.getServletPath())) {
                String type = request.getContentType();
                if (type == null || StringUtils.isBlank(type)) {
                    Map<String, String[]> paramterMap = request.getParameterMap();
                    if(paramterMap.isEmpty()){
                        getJson(request, ip, systemUser);;
                    }else{
                        xform(request, ip, systemUser);
                    }
                } else {
                    type = type.toLowerCase();
                    if (type.startsWith("application/x-www-form-urlencoded")) {
                        xform(request, ip, systemUser);
                    } else if (type.startsWith("application/json")) {
                        getJson(request, ip, systemUser);;
                    }
                }
            }
        }
        return true;
    }

    private void xform(HttpServletRequest request, String ip, BallAdmin systemUser) {
        admin_log.info("[{}][{}:{}][{}][{}][{}]", request.getMethod(), ip, GeoLiteUtil.getIpAddr(ip), systemUser.getUsername(), request.getServletPath(), request.getParameterMap());
    }

    /**
     * Reads the body line by line and joins the lines without separators, so multi-line JSON is
     * logged as one line. An IOException only prints a stack trace, and preHandle still returns
     * true.
     */
    private void getJson(HttpServletRequest request, String ip, BallAdmin systemUser) {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try{
            reader = request.getReader();//获取reader,读取Post中的流数据
            String line;
            while((line = reader.readLine()) != null)
                buffer.append(line);
            String bodyString = buffer.toString();
            ad_log.info("[{}][{}:{}][{}][{}][{}]", request.getMethod(), ip, GeoLiteUtil.getIpAddr(ip), systemUser.getUsername(), request.getServletPath(), bodyString);
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

    }

    /**
     * Compares the servlet path, which excludes the context path and the query string.
     */
    private boolean noLog(String uri) {
        return nologList.contains(uri);
    }
}
